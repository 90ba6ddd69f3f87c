/*
 * Keeps an in-memory, ordered map from each product category to its list of products, loaded from
 * the database when the manager is constructed. Every category or product change is written
 * through the DAOs first and then applied to that map. Saving, deleting and moving keep the stored
 * position fields in line by re-saving the items whose positions shift. These write methods are
 * synchronized on the manager. Readers get new maps and lists rather than the live map, but the
 * category and product objects inside them are the same instances.
 */
package lansalor.android.pos.product;

import com.couchbase.lite.CouchbaseLiteException;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.R;
import lansalor.android.sort.SortableList;
import lansalor.android.sort.SortableMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProductManager {

    private ProductDAO productDAO;
    private ProductCategoryDAO categoryDAO;

    /**
     * The live map whose keys are categories and whose values are their products. Only the save,
     * delete and move methods and filterOutDisabledProducts change it.
     */
    private SortableMap<ProductCategory, SortableList<ProductSample>> productMap;

    /**
     * When isSynchronized is true, each product's picture is filled from its database attachment;
     * when false, pictures are left unloaded. On a CouchbaseLiteException the manager is still
     * constructed, and productMap keeps whatever categories were added before the failure.
     */
    public ProductManager(boolean isSynchronized) {
        CSApplication app = CSApplication.getInstance();
        productDAO = ProductDAO.getInstance(app);
        categoryDAO = ProductCategoryDAO.getInstance(app);
        try {
            productMap = new SortableMap<>();

            // Categories are read in the order getAllByCustomId returns them, and each category's
            // products are fetched by that category's doc id.
            for (ProductCategory category : categoryDAO.getAllByCustomId()) {
                List<ProductSample> sampleList = productDAO.getByCategoryId(category.getDocId());
                if (isSynchronized) {
                    for (ProductSample product : sampleList) {
                        // The attachment is looked up by the product's doc id and the picture's
                        // own name.
                        product.getPicture().loadByInputStream(
                                productDAO.getAttachment(product.getDocId(), product.getPicture().getName()));
                    }
                }
                productMap.put(category, new SortableList<>(sampleList));
            }
        } catch (CouchbaseLiteException e) {
            // After the toast, the main activity is finished instead of the exception being
            // rethrown.
            app.longToast(app.getString(R.string.initializing_database_failed) + ": Product");
            app.getMainActivity().finish();
        }
    }

    /**
     * Defaults to loading every product picture.
     */
    public ProductManager() {
        this(true);
    }

    /**
     * Drops disabled categories together with all their products, and disabled products inside
     * enabled categories, from the in-memory map only. Nothing is deleted from the database.
     * Removal goes through the iterators so that entries can be dropped while they are being
     * walked. Returns this so the call can be chained after construction.
     */
    public ProductManager filterOutDisabledProducts() {
        for (Iterator<ProductCategory> iterCategory = productMap.keySet().iterator(); iterCategory.hasNext(); ) {
            ProductCategory category = iterCategory.next();
            if (!category.isEnabled()) {
                iterCategory.remove();
                continue;
            }

            for (Iterator<ProductSample> iterSample = productMap.get(category).iterator(); iterSample.hasNext(); ) {
                ProductSample sample = iterSample.next();
                if (!sample.isEnabled()) {
                    iterSample.remove();
                }
            }
        }
        return this;
    }

    /*************************************************************
     * Functions related to ProductCategory                      *
     *************************************************************/

    public synchronized void save(ProductCategory category) throws CouchbaseLiteException {
        // A new category is appended last: with three categories at positions 0 to 2 it gets
        // position 3. It is stored first to obtain its doc id, then added with an empty product
        // list.
        if (category.getDocId() == null) {
            category.setPosition(productMap.size());
            category.setDocId(categoryDAO.saveWithCustomId(category));
            productMap.put(category, new SortableList<ProductSample>());
        } else {
            categoryDAO.update(category);
            // Re-puts the existing product list under the updated category object, so the map
            // holds the latest category instance.
            productMap.put(category, productMap.get(category));
        }
    }

    /**
     * Deletes the category document and each of its product documents, then re-saves the
     * categories that follow it.
     */
    public synchronized void delete(ProductCategory category) throws CouchbaseLiteException {
        categoryDAO.delete(category.getDocId());
        for (ProductSample product : productMap.remove(category)) {
            productDAO.delete(product.getDocId());
        }

        // A position below 0 means the category never had one assigned, so there are no later
        // positions to write back.
        int position = category.getPosition();
        if (position < 0) {
            return;
        }
        // After the key positions are refreshed and the map is re-sorted, each category from the
        // deleted one's old position to the end is re-saved. For example, deleting position 1 of
        // four categories re-saves the categories now at 1 and 2.
        SortableList<ProductCategory> categoryList = productMap.getKeys();
        categoryList.refreshPositions();
        productMap.sort();

        for (int i = position; i < categoryList.size(); i++) {
            save(categoryList.get(i));
        }
    }

    /**
     * Moves the entry in the map, then writes back only the two categories that are now at
     * fromPosition and toPosition.
     */
    public synchronized void move(int fromPosition, int toPosition) throws CouchbaseLiteException {
        productMap.move(fromPosition, toPosition);
        save(productMap.getKey(fromPosition));
        save(productMap.getKey(toPosition));
    }

    /**
     * Linear search by exact name equality that returns the first match, or null. A key that is
     * not a String never equals a name.
     */
    public ProductCategory getByKey(Object key) {
        for (ProductCategory category : productMap.keySet()) {
            if (category.getName().equals(key)) {
                return category;
            }
        }
        return null;
    }

    /*************************************************************
     * Functions related to ProductSample                        *
     *************************************************************/

    public synchronized void save(ProductSample product) throws CouchbaseLiteException {
        // The lookup uses a category carrying only the product's category id. If no entry is
        // found, the entries are scanned for a key whose doc id matches.
        SortableList<ProductSample> productList = productMap.get(product.getCategoryWithoutProperties());
        if (productList == null) {
            for (Map.Entry<ProductCategory, SortableList<ProductSample>> entry : productMap.entrySet()) {
                if (entry.getKey().getDocId().equals(product.getCategoryId())) {
                    productList = entry.getValue();
                    break;
                }
            }
        }

        // A new product is appended to its category's list, with position equal to the list size
        // before the add.
        if (product.getDocId() == null) { // Insert
            product.setPosition(productList.size());
            product.setDocId(productDAO.saveWithCustomId(product));
            productList.add(product);
        } else { // Update
            productDAO.update(product);
            //Refresh entry value
            int position = productList.indexOf(product);
            if (position >= 0) {
                productList.set(position, product);
            }
        }

        // Comes after the insert because the picture's attachment name is built from the doc id
        // assigned there.
        product.getPicture().save(product.getDocId(), productDAO);
    }

    /**
     * The document is deleted first, then the product is removed from its category's list, and the
     * products after it are re-saved, as in delete(ProductCategory).
     */
    public synchronized void delete(ProductSample product) throws CouchbaseLiteException {
        productDAO.delete(product.getDocId());

        SortableList<ProductSample> productList = productMap.get(product.getCategoryWithoutProperties());
        productList.remove(product);
        int position = product.getPosition();
        if (position < 0) {
            return;
        }
        productList.refreshPositions();
        for (int i = position; i < productList.size(); i++) {
            save(productList.get(i));
        }
    }

    /**
     * Moves a product inside one category's list and writes back only the two products now at
     * fromPosition and toPosition.
     */
    public synchronized void move(ProductCategory category, int fromPosition, int toPosition) throws CouchbaseLiteException {
        SortableList<ProductSample> productList = productMap.get(category);
        productList.move(fromPosition, toPosition);
        save(productList.get(fromPosition));
        save(productList.get(toPosition));
    }

    public ProductSample getByKey(ProductCategory category, Object key) {
        for (ProductSample product : productMap.get(category)) {
            if (product.getName().equals(key)) {
                return product;
            }
        }
        return null;
    }

    /*************************************************************
     * Other functions                                           *
     *************************************************************/

    public SortableMap<ProductCategory, SortableList<ProductSample>> filter(String text) {
        if (text == null || text.isEmpty()) {
            return getProductMap();
        }

        SortableMap<ProductCategory, SortableList<ProductSample>> filteredMap = new SortableMap<>();
        for (ProductCategory category : productMap.getKeys()) {
            SortableList<ProductSample> productList = new SortableList<>();
            for (ProductSample product : productMap.get(category)) {
                if (product.getName().contains(text)) {
                    productList.add(product);
                }
            }

            productList.sort();
            filteredMap.put(category, productList);
        }
        return filteredMap;
    }

    /**
     * Unlike filter, categories with no matching product are left out. The local map shadows the
     * field, which is why the field is reached through this.
     */
    public SortableMap<ProductCategory, SortableList<ProductSample>> getProductMapByOfferChargeId(String offerChargeId) {
        SortableMap<ProductCategory, SortableList<ProductSample>> productMap = new SortableMap<>();
        for (ProductCategory category : this.productMap.getKeys()) {
            SortableList<ProductSample> samples = new SortableList<>();
            for (ProductSample product : this.productMap.get(category)) {
                if (product.getOfferChargeIds().contains(offerChargeId)) {
                    samples.add(product);
                }
            }

            if (!samples.isEmpty()) {
                samples.sort();
                productMap.put(category, samples);
            }
        }
        return productMap;
    }

    /**
     * Builds a new map and new lists, so adding or removing entries in the copy leaves the manager
     * alone. The category and product objects are still shared.
     */
    public SortableMap<ProductCategory, SortableList<ProductSample>> getProductMap() {
        SortableMap<ProductCategory, SortableList<ProductSample>> copy = new SortableMap<>();
        for (ProductCategory category : productMap.keySet()) {
            copy.put(category, new SortableList<>(productMap.get(category)));
        }
        return copy;
    }

}
