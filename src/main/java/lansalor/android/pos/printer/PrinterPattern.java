package lansalor.android.pos.printer;

import java.util.HashMap;
import java.util.Map;

/**
 * 印表機單據的佈局格式設置
 */
public class PrinterPattern {
    /**
     * 狀態映射
     */
    private Map<Item, Boolean> enabilityMap;
    /**
     * 備註
     */
    private String summary;

    /**
     * 單據佈局格式的欄位
     */
    enum Item {
        /**
         * 產品單標題的Logo圖
         */
        LOGO,
        /**
         * 商店名稱
         */
        STORE_NAME,
        /**
         * 統一編號
         */
        TAX_ID,
        /**
         * 聯絡電話
         */
        PHONE,
        /**
         * 商店位置
         */
        ADDRESS,
        /**
         * 網站1
         */
        WEB_SITE_1,
        /**
         * 網站2
         */
        WEB_SITE_2,
        /**
         * 訂單成立日期
         */
        ORDER_ESTABLISHED_DATE,
        /**
         * 訂單編號
         */
        ORDER_SERIAL_NUMBER,
        /**
         * 訂單狀態
         */
        ORDER_STATUS,
        /**
         * 訂單標籤1
         */
        ORDER_TAG_1,
        /**
         * 訂單標籤2
         */
        ORDER_TAG_2,
        /**
         * 產品名稱、單價與數量
         */
        ORDER_TITLE,
        /**
         * 產品名稱、單價與數量的內容
         */
        ORDER_CONTENT,
        /**
         * 折扣合計
         */
        ORDER_OFFER_CHARGE,
        /**
         * 產品件數
         */
        ORDER_PRODUCT_AMOUNT,
        /**
         * 小計
         */
        ORDER_SUBTOTAL,
        /**
         * 服務費
         */
        ORDER_TAX,
        /**
         * 總計
         */
        ORDER_TOTAL,
        /**
         * 備註
         */
        SUMMARY
    }

    /**
     * 建構PrinterPattern
     */
    public PrinterPattern() {
        // Every item starts enabled, so isEnabled never unboxes a null for a known item.
        enabilityMap = new HashMap<>(Item.values().length);
        for (Item item : Item.values()) {
            enabilityMap.put(item, true);
        }
    }

    /**
     * 取得印表機的佈局格式設置中，該欄位是否被選擇
     *
     * @param item 要取得狀態的欄位名稱
     * @return 狀態是否被選擇
     */
    public boolean isEnabled(Item item) {
        // Unboxing the map value throws NullPointerException for a null item, since no other key
        // is ever put in the map.
        return enabilityMap.get(item);
    }

    /**
     * 設置該欄位是否被選擇
     *
     * @param item   要設置狀態的欄位
     * @param enable 是否被選擇
     */
    public void setEnabled(Item item, boolean enable) {
        enabilityMap.put(item, enable);
    }

    /**
     * 取得備註
     *
     * @return 備註
     */
    public String getSummary() {
        return summary;
    }

    /**
     * 設置備註
     *
     * @param summary 備註
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }
}
