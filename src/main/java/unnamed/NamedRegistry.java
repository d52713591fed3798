package unnamed;

public interface NamedRegistry {

   /**
    * Returns the line height in pixels of the font of the Canvas2 this came from.
    */
   int getCount();

   /**
    * Returns the width in pixels of the text in that font.
    */
   int lookupIndex(String text);
}
