/*
 * Option extends Tag parameterised by itself and adds no members.
 */
package lansalor.android.pos.store.tag;

public class Option extends Tag<Option> {

}
