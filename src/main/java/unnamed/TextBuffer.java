package unnamed;

public final class TextBuffer
{
    public int txtCount;
    public short[] varIds;
    public short[] varIndexes;
    public Image2 bitmap;
    public Canvas2 canvas;
    Menu sprites;
    EngineState engine;
    Screen screen;
    ClipRect clip;
    int[] argbPixels;
    String[] cachedValues;
    public boolean clearPending = true;
    public boolean dirty = false;
    
    private TextBuffer()
    {
    }

    public TextBuffer(EngineState engine, Menu sprites)
    {
        this.sprites = sprites;
        this.engine = engine;
        screen = engine.screen;
        clip = screen.clip;

        // Both arrays are sized from itemCount, so itemX and itemY must hold at least that many
        // entries or the copies below throw.
        this.txtCount = sprites.itemCount;
        
        varIds = new short[this.txtCount];
        varIndexes = new short[this.txtCount];

        // copy the text variable ids and their index hints into the buffer object
        System.arraycopy(sprites.itemX, 0, varIds, 0, this.txtCount);
        System.arraycopy(sprites.itemY, 0, varIndexes, 0, this.txtCount);

        // create the image of the buffer
        bitmap = AppContext.imageFactory.createBitmap(screen.offsetX, screen.offsetY);

        // get a canvas for the buffer image to paint on it
        canvas = bitmap.getCanvas();
        
        // The array holds one pixel per bitmap cell, read row by row with a stride of the bitmap
        // width.
        argbPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argbPixels, bitmap.getWidth(), bitmap.getWidth(), bitmap.getHeight());
        
        // clear the alpha channel
        for(int i = 0; i < argbPixels.length; i++)
            argbPixels[i] &= 0x00FFFFFF;
    }
}
