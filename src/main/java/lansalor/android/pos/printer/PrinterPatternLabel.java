package lansalor.android.pos.printer;

/**
 * One row of the receipt preview: texts already formatted for display; detail is an optional
 * extra line under the name.
 */
public class PrinterPatternLabel {
    /**
     * All fields are plain strings stored as given. Nothing here parses, rounds or checks for
     * null, so the caller owns the formatting of every column.
     */
    private String name;
    private String qty;
    private String unitPrice;
    private String price;
    private String detail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
