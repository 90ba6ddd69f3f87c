/*
 * Payment entry built on Tag, whose text form is just its name.
 */
package lansalor.android.pos.store.pay;

import lansalor.android.pos.store.tag.Tag;

public class Payment extends Tag<Payment> {

    @Override
    public String toString() {
        return getName();
    }
}
