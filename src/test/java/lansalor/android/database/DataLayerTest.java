/*
 * Robolectric tests of the DAO layer, run through UserDAO, OrderDAO and ProductDAO. They cover
 * custom ids, updates, deletes, attachments, id range queries and the order and product views.
 * PosTestSupport clears the DAO singletons before each test, so each test builds its own data.
 */
package lansalor.android.database;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import lansalor.android.pos.PosTestSupport;
import lansalor.android.pos.order.Order;
import lansalor.android.pos.order.OrderDAO;
import lansalor.android.pos.product.ProductDAO;
import lansalor.android.pos.product.ProductSample;
import lansalor.android.pos.user.User;
import lansalor.android.pos.user.UserDAO;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DataLayerTest extends PosTestSupport {
    private final Context context = RuntimeEnvironment.getApplication();

    private User user(String account) {
        User user = new User();
        user.setAccount(account);
        user.setName("Name " + account);
        return user;
    }

    @Test
    public void customIdSaveUpdateMergeAndDelete() throws Exception {
        UserDAO dao = UserDAO.getInstance(context);
        String id = dao.saveWithCustomId(user("amy"));
        // A custom id must be "user#", then 13 digits, a dash and one to three digits.
        assertTrue(id.matches("user#\\d{13}-\\d{1,3}"));

        // An update writes the object's fields over the stored ones and keeps the rest.
        User changed = dao.getById(id);
        changed.setName("Amy");
        // Checks that toMap already carries the new name, so update has it to write.
        Map<String, Object> properties = changed.toMap();
        assertEquals("Amy", properties.get("name"));
        dao.update(changed);
        User stored = dao.getById(id);
        assertEquals("Amy", stored.getName());
        assertEquals("amy", stored.getAccount());
        // Reading fills in docId, and it equals the id that saveWithCustomId returned.
        assertEquals(id, stored.getDocId());

        dao.delete(id);
        assertTrue(dao.getAllByCustomId().isEmpty());
        // After the delete, neither the range query nor the account lookup finds the user.
        assertNull(dao.getByAccount("amy"));

        // An update of an object whose document is not stored writes it afresh.
        dao.update(stored);
        assertEquals("Amy", dao.getById(id).getName());
    }

    @Test
    public void attachmentRoundTripAndRemoval() throws Exception {
        UserDAO dao = UserDAO.getInstance(context);
        String id = dao.saveWithCustomId(user("bob"));
        dao.saveAttachment(id, "a.jpg", "image/jpeg", new ByteArrayInputStream(new byte[]{1, 2, 3}));

        InputStream content = dao.getAttachment(id, "a.jpg");
        byte[] read = new byte[4];
        // The buffer is one byte longer than the content, so a count of 3 shows the read did not
        // fill it.
        assertEquals(3, content.read(read));
        assertEquals(2, read[1]);

        dao.removeAttachment(id, "a.jpg");
        // A removed attachment and a name never saved both come back as null, which is the stream
        // Picture.loadByInputStream treats as no bitmap.
        assertNull(dao.getAttachment(id, "a.jpg"));
        assertNull(dao.getAttachment(id, "other.jpg"));
    }

    @Test
    public void idRangeQueryKeepsEachTypeApart() throws Exception {
        UserDAO.getInstance(context).saveWithCustomId(user("carl"));
        ProductSample product = new ProductSample();
        product.setName("Tea");
        ProductDAO.getInstance(context).saveWithCustomId(product);
        // A document saved without a custom id is outside every range.
        UserDAO.getInstance(context).save(user("dora"));

        List<User> users = UserDAO.getInstance(context).getAllByCustomId();
        // Only carl is found here: dora sits outside the range, and the product lies in
        // ProductDAO's own range.
        assertEquals(1, users.size());
        assertEquals("carl", users.get(0).getAccount());
        assertEquals("Tea", ProductDAO.getInstance(context).getAllByCustomId().get(0).getName());
    }

    @Test
    public void orderViewsByStatusAndEstablishedTime() throws Exception {
        OrderDAO dao = OrderDAO.getInstance(context);
        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        Date start = new Date(1700000000000L);
        for (int i = 0; i < 3; i++) {
            Order order = new Order();
            order.setSerialNo("S" + i);
            // Order i is set i days and i seconds after start: S0 at start, S1 one day and 1 s
            // later, S2 two days and 2 s later.
            order.setDateEstablished(new Date(start.getTime() + i * day + i * 1000));
            order.setStatus(i == 1 ? Order.Status.CANCELED : Order.Status.UNCHECK);
            dao.saveWithCustomId(order);
        }

        List<Order> canceled = dao.getByStatus(Order.Status.CANCELED);
        assertEquals(1, canceled.size());
        assertEquals("S1", canceled.get(0).getSerialNo());
        assertEquals(2, dao.getByStatus(Order.Status.UNCHECK).size());

        // The end date takes in the whole of its day.
        List<Order> firstTwoDays = dao.getByEstablishedDate(start, new Date(start.getTime() + day));
        // S1 is one second past the end date and is still counted, while S2, a day later, is not.
        assertEquals(2, firstTwoDays.size());
        assertEquals("S0", firstTwoDays.get(0).getSerialNo());
        assertEquals("S1", firstTwoDays.get(1).getSerialNo());
        // The stored date comes back equal to the millisecond.
        assertEquals(start, firstTwoDays.get(0).getDateEstablished());
    }

    @Test
    public void productViewByCategory() throws Exception {
        ProductDAO dao = ProductDAO.getInstance(context);
        // Category c1 is used twice and c2 once; c3 is never used and must give an empty list.
        for (String category : Arrays.asList("c1", "c2", "c1")) {
            ProductSample product = new ProductSample();
            product.setCategoryId(category);
            dao.saveWithCustomId(product);
        }
        assertEquals(2, dao.getByCategoryId("c1").size());
        assertEquals(1, dao.getByCategoryId("c2").size());
        assertTrue(dao.getByCategoryId("c3").isEmpty());
    }
}
