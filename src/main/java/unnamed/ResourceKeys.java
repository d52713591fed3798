package unnamed;

/**
 * Archive keys of server resources. All start with "c_" (opcode 48 clears them together) and are
 * lower case, as the archive compares lower-cased names.
 */
public final class ResourceKeys {

   public static String keyFor(int kind, int id) {
      // Kind 1 and id 42 give "c_1_42".
      return new StringBuffer().append("c_").append(kind).append('_').append(id).toString();
   }
}
