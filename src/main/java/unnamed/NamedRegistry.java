package unnamed;

public interface NamedRegistry {

   /**
    * Returns the line height in pixels of the font of the Canvas2 this came from.
    */
   int getHeight();

   /**
    * Returns the width in pixels of the text in that font.
    */
   int stringWidth(String text);
}
