/*
 * Empty class with no fields, constructors of its own or methods.
 */
package lanvivan.serverux.data;

public class Logout {
}
