/*
 * Declares an empty public class with no members or behavior.
 */
package mph.trunksku.apps.opc;

public class iApplication {
}
