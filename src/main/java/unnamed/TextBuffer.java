package unnamed;

public final class TextBuffer
{
    public int txtCount;
    public short[] glyphX;
    public short[] glyphY;
    public Image2 bitmap;
    public Canvas2 pixelSource;
    Menu textData;
    EngineState fontBank;
    Screen renderState;
    ClipRect glyphCache;
    int[] argbPixels;
    String[] labels;
    public boolean enabled = true;
    public boolean dirty = false;
    
    private TextBuffer()
    {
    }

    public TextBuffer(EngineState engine, Menu sprites)
    {
        textData = sprites;
        fontBank = engine;
        renderState = engine.screen;
        glyphCache = renderState.clip;

        // Both arrays are sized from itemCount, so itemX and itemY must hold at least that many
        // entries or the copies below throw.
        this.txtCount = sprites.itemCount;
        
        glyphX = new short[this.txtCount];
        glyphY = new short[this.txtCount];

        // copy the text variable ids and their index hints into the buffer object
        System.arraycopy(sprites.itemX, 0, glyphX, 0, this.txtCount);
        System.arraycopy(sprites.itemY, 0, glyphY, 0, this.txtCount);

        // create the image of the buffer
        bitmap = AppContext.imageFactory.createBitmap(renderState.offsetX, renderState.offsetY);

        // get a canvas for the buffer image to paint on it
        pixelSource = bitmap.getCanvas();
        
        // The array holds one pixel per bitmap cell, read row by row with a stride of the bitmap
        // width.
        argbPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argbPixels, bitmap.getWidth(), bitmap.getWidth(), bitmap.getHeight());
        
        // clear the alpha channel
        for(int i = 0; i < argbPixels.length; i++)
            argbPixels[i] &= 0x00FFFFFF;
    }
}
