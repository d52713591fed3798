package unnamed;

public interface NamedRegistry {

   /**
    * Looks up a name's position among the registered entries.
    */
   int getCount();

   int lookupIndex(String name);
}
