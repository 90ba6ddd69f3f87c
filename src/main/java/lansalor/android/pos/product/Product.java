/*
 * A line item that wraps a ProductSample, which supplies its name, price and tax, with a quantity,
 * a remark, derivative options and per-item offers and charges. getTotal combines all of these
 * into an amount that is never negative. The two label methods turn the same selected options and
 * offer/charge entries into display strings, using a SystemSetting to format prices and string
 * resources for headings and delimiters. The lists are held by reference, so changes made through
 * the getters or setters show up in later totals and labels.
 */
package lansalor.android.pos.product;

import android.content.Context;
import android.text.TextUtils;

import lansalor.android.pos.R;
import lansalor.android.pos.derivative.Derivative;
import lansalor.android.pos.derivative.DerivativeOption;
import lansalor.android.pos.offercharge.OfferCharge;
import lansalor.android.pos.offercharge.ProductOfferCharge;
import lansalor.android.pos.setting.SystemSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品類別
 */
public class Product implements ProductImpl {
	
	private ProductSample sample;
	/**
	 * Defaults to 1 and multiplies the unit price, including option prices, in getTotal.
	 */
	private int quantity = 1;
	private String remark;
	private List<Derivative> derivativeList = new ArrayList<Derivative>();
	private List<ProductOfferCharge> offerChargeList = new ArrayList<ProductOfferCharge>();

	/**
	 * 建立
	 * 
	 * @param sample
	 * 			商品簡單紀錄
	 */
	public Product(ProductSample sample) {
		this.sample = sample;
	}
	
	/**
	 * 取得合計金額
	 * 
	 * @return 合計金額
	 */
	public double getTotal() {
		// Example: price 100 with one selected option of 10 and quantity 2 gives a total of 220. A
		// 10% offer with quantity 1 makes offerPercent -10, and a numeric charge of 5 with
		// quantity 2 makes offerNumeric 10. The result is 220 - 22 + 10 = 208.
		double price = getPrice();
		for (Derivative derivative:derivativeList) // 加上衍生選項金額
			for (DerivativeOption option:derivative.getItemList())
				if (option.isSelected())
					price += option.getPrice();
		double total = price * quantity;
		int offerPercent = 0;
		double offerNumeric = 0;
		for (ProductOfferCharge offerCharge:offerChargeList) {
			double value = offerCharge.getValue();
			switch (offerCharge.getType()) {
			
				case OFFER:
					// Offers are negated so that the sums below can simply add them, while charges
					// keep their sign.
					value *= -1;
					break;
			}
			switch (offerCharge.getMethod()) {
				
				case NUMERIC: // 數值模式
					offerNumeric += value * offerCharge.getQuantity();
					break;
					
				case PERCENTAGE: // 百分比模式
					// The cast applies to value alone, before the multiplication, so 12.5 becomes
					// 12 and -12.5 becomes -12.
					offerPercent += (int) value * offerCharge.getQuantity();
					break;
			}
		}
		// Percentages are summed rather than compounded, so two 10% offers take 20% of the amount
		// before any numeric adjustment.
		double offerTotal = total * offerPercent / 100D; // 計算用折扣金額
		double finalTotal = total + offerTotal + offerNumeric; // 合計
		return Math.max(finalTotal, 0); // 總金額最低為0
	}
	
	/**
	 * 取得格式化的衍生選項字串
	 * 
	 * @param context
	 * 			{@link Context}
	 * @param setting
	 * 			{@link SystemSetting}
	 * @return 衍生選項字串
	 */
    public String getDerivativeLabel(Context context, SystemSetting setting) {
    	
    	// Null comes back only when there are no derivatives. Derivatives with no selected option
    	// are skipped, and if none has one, the heading is returned with an empty list.
    	if (derivativeList.isEmpty()) return null;
    	
    	List<String> derivativeLabelList = new ArrayList<String>(this.derivativeList.size());
    	for (Derivative derivative:this.derivativeList) {
    		List<String> optionList = new ArrayList<String>(derivative.getItemList().size());
    		for (DerivativeOption option:derivative.getItemList()) {
    			if (option.isSelected()) {
    				String optionLabel = option.getName();
    				// Options with a zero or negative price show only their name.
    				if (option.getPrice() > 0) // 有加價時附上金額
    					optionLabel += '+' + setting.format(option.getPrice());
    				optionList.add(optionLabel);
    			}
    		}
    		if (!optionList.isEmpty())
    			derivativeLabelList.add(String.format("%s(%s)", derivative.getName(), TextUtils.join(context.getString(R.string.txt_delimiter), optionList)));
    	}

    	String label = TextUtils.join(context.getString(R.string.txt_delimiter), derivativeLabelList);
		return String.format("%s: %s", context.getString(R.string.orderPage_derivative), label);
	}
    
    /**
     * 取得格式化的折扣與費用字串 
     * 
     * @param context
     * 			{@link Context}
     * @param setting
     * 			{@link SystemSetting}
     * @return 折扣與費用字串
     */
    public Map<OfferCharge.Type, String> getOfferChargeLabelMap(Context context, SystemSetting setting) {
    	// A key is present only for a type that has at least one entry, so an empty offer/charge
    	// list gives an empty map.
    	Map<OfferCharge.Type, String> labelMap = new HashMap<OfferCharge.Type, String>(2);
    	
    	List<String> offerList = new ArrayList<String>();
    	List<String> chargeList = new ArrayList<String>();
    	for (ProductOfferCharge offerCharge:offerChargeList) {
    		List<String> list = null;
    		String symbol = "", value = "", unit = "";
    		switch (offerCharge.getType()) {
    		
				case OFFER:
					list = offerList;
					symbol = "-"; // 減值
					break;
					
				case CHARGE:
					list = chargeList;
					symbol = "+"; // 加值
					break;
			}
    		switch (offerCharge.getMethod()) {
    		
    			case NUMERIC: // 數值模式
					value = setting.format(offerCharge.getValue());
					break;
					
				case PERCENTAGE: // 百分比模式
					// A percentage is shown truncated to an int, the same value that getTotal
					// uses.
					value = String.valueOf((int) offerCharge.getValue());
					unit = "%";
					break;
			}
    		// The first placeholder is offerCharge's toString(). The value stays unsigned and the
    		// symbol supplies the sign, so a 10% offer with quantity 2 renders as that string
    		// followed by (-10%)×2.
    		list.add(String.format("%s(%s%s%s)\u00d7%s", offerCharge, symbol, value, unit, offerCharge.getQuantity()));
    	}
    	String label;
    	if (!offerList.isEmpty()) { // 折扣
    		label = TextUtils.join(context.getString(R.string.txt_delimiter), offerList);
        	label = String.format("%s: %s", context.getString(R.string.txt_offer), label);
    		labelMap.put(OfferCharge.Type.OFFER, label);
    	}
    	if (!chargeList.isEmpty()) { // 費用
    		label = TextUtils.join(context.getString(R.string.txt_delimiter), chargeList);
    		label = String.format("%s: %s", context.getString(R.string.txt_charge), label);
    		labelMap.put(OfferCharge.Type.CHARGE, label);
    	}
    	return labelMap;
    }

	@Override
	public String getName() {
		return sample.getName();
	}

	@Override
	public double getPrice() {
		return sample.getPrice();
	}

	@Override
	public int getTax() {
		return sample.getTax();
	}

	/**
	 * 取得商品簡單紀錄
	 * 
	 * @return 商品簡單紀錄
	 */
	public ProductSample getSample() {
		return sample;
	}
	
	/**
	 * 取得數量
	 * 
	 * @return 數量
	 */
	public int getQuantity() {
		return quantity;
	}
	
	/**
	 * 設定數量
	 * 
	 * @param quantity
	 * 			數量
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	/**
	 * 取得商品備註字串
	 * 
	 * @return 商品備註字串
	 */
	public String getRemark() {
		return remark;
	}
	
	/**
	 * 設定商品備註字串
	 * 
	 * @param remark
	 * 			商品備註字串 
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * 取得商品折扣與費用列表
	 * 
	 * @return {@link ProductOfferCharge List}
	 */
	public List<ProductOfferCharge> getOfferChargeList() {
		// Returns the live list, so additions by the caller change getTotal and the labels.
		return offerChargeList;
	}
	
	/**
	 * 設定商品折扣與費用列表
	 * 
	 * @param offerChargeList
	 * 			{@link ProductOfferCharge List}
	 */
	public void setOfferChargeList(List<ProductOfferCharge> offerChargeList) {
		// Stores the given reference without copying it.
		this.offerChargeList = offerChargeList;
	}

	/**
	 * 取得商品衍生選項列表
	 * 
	 * @return {@link Derivative List}
	 */
	public List<Derivative> getDerivativeList() {
		return derivativeList;
	}
	
	/**
	 * 設定商品衍生選項列表
	 * 
	 * @param derivativeList
	 * 			{@link Derivative List}
	 */
	public void setDerivativeList(List<Derivative> derivativeList) {
		this.derivativeList = derivativeList;
	}
}
