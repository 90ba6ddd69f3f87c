/*
 * OrderTag list type, passed as a class token to preferences getData.
 */
package lansalor.android.pos.store.tag;

import java.util.ArrayList;

public class OrderTagList extends ArrayList<OrderTag> {

}
