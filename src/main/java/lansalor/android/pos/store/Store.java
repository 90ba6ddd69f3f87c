package lansalor.android.pos.store;

import java.util.List;

/**
 * The store's details as kept in preferences and printed on receipts. The lists stay null until
 * set; each holds two entries as the store info page edits them.
 */
public class Store {
    /**
     * No field is checked or trimmed here; receipts print whatever is set.
     */
    private String name;
    private String taxId;
    private String phone;
    private String address;
    /**
     * Held as given, so the caller's list is the one read and changed. Null until set.
     */
    private List<String> emailList;
    private List<String> webSiteList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public List<String> getEmailList() {
        return emailList;
    }

    public void setEmailList(List<String> emailList) {
        this.emailList = emailList;
    }

    public List<String> getWebSiteList() {
        return webSiteList;
    }

    public void setWebSiteList(List<String> webSiteList) {
        this.webSiteList = webSiteList;
    }
}
