/*
 * Holds one purchase's data and signature as a Mappable record, built from the library's
 * PurchaseInfo by createByPurchaseInfo. setPurchaseData copies the product id and purchase time
 * into fields of their own. The time is kept as epoch milliseconds, and getPurchaseTime returns a
 * new Date on each call.
 */
package lansalor.android.utility.iab;

import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;

import lansalor.android.couchdb.Mappable;

import java.util.Date;

public class IabTransaction extends Mappable {
    private PurchaseData purchaseData;
    private String productId;
    private long purchaseTime;
    private String signature;

    public PurchaseData getPurchaseData() {
        return purchaseData;
    }

    public static IabTransaction createByPurchaseInfo(PurchaseInfo info) {
        IabTransaction iabTransaction = new IabTransaction();
        iabTransaction.setPurchaseData(info.purchaseData);
        iabTransaction.setSignature(info.signature);
        return iabTransaction;
    }

    /**
     * purchaseData and its purchaseTime must be non-null, or this throws NullPointerException.
     */
    public void setPurchaseData(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
        this.productId = purchaseData.productId;
        this.purchaseTime = purchaseData.purchaseTime.getTime();
    }

    public String getProductId() {
        return productId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Date getPurchaseTime() {
        return new Date(purchaseTime);
    }
}
