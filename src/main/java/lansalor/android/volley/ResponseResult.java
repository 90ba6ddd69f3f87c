/*
 * Tells a plugin whether it is hearing about a reply or an error.
 */
package lansalor.android.volley;

public enum ResponseResult {
    SUCCESS,
    ERROR
}
