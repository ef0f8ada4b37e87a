/*
 * Static helpers that join two or three strings; concat2 uses the + operator while the others use
 * StringBuilder.
 */
package unnamed;

public abstract class StringConcatHelpers {
   public static String concat2(String first, String second) {
      return first + second;
   }

   public static String concat3(String first, String second, String third) {
      // A null first argument makes the StringBuilder constructor throw NullPointerException,
      // whereas concat2 turns a null into the text "null".
      return (new StringBuilder(first)).append(second).append(third).toString();
   }

   public static String concatWithBuilder(String first, String second) {
      return (new StringBuilder(first)).append(second).toString();
   }
}
