// Stand-in for the User Messaging Platform's FormError.
package d2;

public class e_2 {
}
