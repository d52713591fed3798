package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemLoader
{
    public static final int[] ALIGN_SHIFTS = new int[] {
    31, 1, 0
};

    private int fontId;
    private int fontIndex;
    private int glyphCount;
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphWidths;
    private int spaceWidth;
    private int letterSpacing;
    private int ascent;
    private int glyphHeight;
    private byte[] charMap;
    private Image2 bitmap;
    private static int[] COLORS = new int[] {
    16777215, 0, 11153456, 3189296, 3158186, 16776960, 11141290, 8218696, 8421504
};
    private EngineState engine;
    private Screen screen;
    private GlyphDrawer drawer;
    
    private static byte[] CONTROL_MAP = new byte[] {
    -16, -15, -14, -13, -12, -11, -10, -9, -8, -7, -2, -32, -32, -32, -31, -30, -29, -28, -27, -24, -23, -22, -21, -20, -19, -18, -32, -32, -32, -32, -32, -32, -1
};
    boolean visible;
    private static int[] BLINK_PERIODS = new int[] {
    250, 333, 500, 1000
};

    public ItemLoader(EngineState engine, int fontIndex, int id)
    {
        this.engine = engine;
        screen = engine.screen;
        drawer = screen.blitter;

        fontId = id;
        this.fontIndex = fontIndex;
    }

    public final void load(DataInputStream a_in) throws IOException
    {
        glyphCount = a_in.readUnsignedByte();
        glyphX = GameMode.readShorts(a_in, glyphCount);
        glyphY = GameMode.readShorts(a_in, glyphCount);
        glyphWidths = GameMode.readBytes(a_in, glyphCount);
        glyphHeight = a_in.readByte();
        spaceWidth = a_in.readByte();
        letterSpacing = a_in.readByte();
        ascent = 2;
        charMap = GameMode.readByteArray(a_in);

        // rebuild a PNG file around the chunks stored in the stream
        ByteArrayOutputStream baostream = new ByteArrayOutputStream();
        DataOutputStream dostream = new DataOutputStream(baostream);
        
        dostream.writeInt(-1991225785);
        dostream.writeInt(218765834);
        
        GameMode.copyRecord(a_in, dostream, 1229472850);
        GameMode.copyRecord(a_in, dostream, 1347179589);
        GameMode.copyRecord(a_in, dostream, 1951551059);
        GameMode.copyRecord(a_in, dostream, 1229209940);
        
        dostream.writeInt(0);
        dostream.writeInt(1229278788);
        dostream.writeInt(-1371381630);
        
        bitmap = AppContext.imageFactory.decodeBitmap(baostream.toByteArray(), baostream.size());

        spaceWidth -= letterSpacing;
    }

    private int getCharWidth(int code)
    {
        int index = code & 255;
        if(index == 255)
        {
            return spaceWidth;
        }
        if(index >= 224)
        {
            return 0;
        }
        try
        {
            return glyphWidths[index];
        }
        catch(Throwable ex)
        {
            return 0;
        }
    }

    private int drawChar(int code, int x, int y)
    {
        int width;
        int index = (code & 255);
        
        if(index == 255)
        {
            return spaceWidth;
        }
        if(index >= 224)
        {
            return 0;
        }
        try
        {
            width = glyphWidths[index];
            drawer.drawGlyph(bitmap, glyphX[index], glyphY[index], width, glyphHeight, x, y, 0);
            return width;
        }
        catch(Throwable ex)
        {
            return 0;
        }
    }

    public final int getAscent()
    {
        return ascent;
    }

    public final int getHeight()
    {
        return glyphHeight + ascent;
    }

    private byte mapChar(char ch)
    {
        byte result;
        byte block;
        int page;
        int pageCount;
        int offset;
        if(ch >= '\u0000' && ch <= '\u0020')
        {
            return CONTROL_MAP[ch];
        }
        result = -1;
        page = ch >>> 7;
        pageCount = (charMap[0] << 8) + (charMap[1] & 0xFF);
        if(page <= pageCount)
        {
            offset = ch & 127;
            block = charMap[page + 2];
            if(block == -1)
            {
                return -3;
            }
            result = charMap[pageCount + 3 + (block << 7) + offset];
        }
        return result;
    }

    public final int measure(String a_str)
    {
        char ch;
        int code;
        int totalWidth;
        int charWidth;
        
        ItemLoader font = this;   
        totalWidth = 0;
        int spacing = letterSpacing;
        
        for(int index = 0; index < a_str.length(); ++index)
        {
            ch = a_str.charAt(index);
            if((charWidth = font.getCharWidth(font.mapChar(ch))) == 0 && (code = font.mapChar(ch) & 255) >= 232 && code <= 238)
            {
                int fontIdx = code - 232;
                ItemLoader f = null;
                try
                {
                    f = this.engine.getFont(fontIdx);
                }
                catch(Throwable ex) {}
                if(f != null)
                    font = f;
            }
            totalWidth += charWidth + (charWidth == 0 ? 0 : spacing);
        }
        if(totalWidth > 0)
        {
            totalWidth -= spacing;
        }
        return totalWidth;
    }
    
    public final void draw(String text, int x, int y, int align, int valign)
    {
        this.drawText(text, x, y, align, valign, x, x, StringTable.packFlags(0, this.fontIndex, 0, 0, -1), false);
    }

    public final void drawBlinking(String text, int x, int y, int align, int valign)
    {
        this.drawText(text, x, y, align, valign, x, x, StringTable.packFlags(0, this.fontIndex, 0, 0, -1), true);
    }
    
    public final void drawText(String text, int x, int y, int align, int valign, int x1, int x2, int flags, boolean blink)
    {
        if(text == null || text.length() == 0) return;
        
        long timeInstant = System.currentTimeMillis();

        try
        {
            int fontIdx = (flags & 983040) >>> 16;
            int colorIdx = (flags & 15728640) >>> 20;
            int blinkIdx = (flags & 50331648) >>> 24;
            int alignIdx = (flags & 201326592) >>> 26;
            
            int blinkLevel;
            int blinkPeriod;
            int alignH = align;
            int anchorX = x;

            int textWidth = measure(text);

            char firstChar = text.charAt(0);
            
            if(firstChar == 16 || alignIdx == 0)
            {
                anchorX = x1;
                alignH = 0;
            }
            else if(firstChar == 17 || alignIdx == 1)
            {
                anchorX = (x1 + x2) / 2;
                alignH = 1;
            }
            else if(firstChar == 18 || alignIdx == 2)
            {
                anchorX = x2;
                alignH = 2;
            }
            
            int textX = anchorX - (textWidth >>> ALIGN_SHIFTS[alignH]);
            int textY = y - (glyphHeight >>> ALIGN_SHIFTS[valign]);
            
            int spacing = letterSpacing;
            int charCode = -1234567;
            
            boolean background = colorIdx != 0;
            int backgroundColor = colorIdx == 0 ? 0 : COLORS[colorIdx - 1];
    
            int pos = 0;
            if(text.charAt(0) == '\u000b')
            {
                pos = 5;
            }
            
            ItemLoader font;

            try
            {
                font = this.engine.getFont(fontIdx);
            }
            catch(Throwable ex)
            {
                font = this.engine.getFont(fontIdx);
            }
            
            if(font == null) font = this;
            
            blinkLevel = blinkIdx;
            if(blinkIdx > 0) blinkPeriod = BLINK_PERIODS[blinkLevel - 1];
            else blinkPeriod = 1;
            
            int letterSpacingNoNeg = Math.max(0, letterSpacing);
            
                for(int length = text.length(); pos < length; ++pos)
                {
                    try
                    {
                        charCode = font.mapChar(text.charAt(pos)) & 0xFF;
                        
                        if(charCode == 240)
                        {
                            background = false;
                        }
                        else if(charCode >= 241 && charCode <= 249)
                        {
                            background = true;
                            backgroundColor = COLORS[charCode - 240 - 1];
                        }
                        else if(charCode >= 232 && charCode <= 238)
                        {
                            int code = charCode - 232;
                            ItemLoader f;
                            try
                            {
                                f = this.engine.getFont(code);
                            }
                            catch(Throwable ex)
                            {
                                f = this.engine.getFont(code);
                            }
                            if(f != null) font = f;
                        }
                        else if(charCode == 225)
                        {
                            blinkLevel = 0;
                        }
                        else if(charCode == 226 && blink)
                        {
                            blinkLevel++;
                            blinkPeriod = BLINK_PERIODS[blinkLevel - 1];
                        }
                        
                        int charWidth = font.getCharWidth(charCode);
                        
                        if(charWidth > 0)
                        {
                            if(blinkLevel == 0 || timeInstant % (blinkPeriod << 1) <= blinkPeriod)
                            {
                                if(background)
                                {
                                    screen.currentSurface.setColor(backgroundColor);
                                    int fillWidth = charWidth + (pos < length - 1 ? letterSpacingNoNeg : 0);
                                    screen.fillClipped(textX, textY - 1, fillWidth, font.glyphHeight + 2);
                                }
                                
                                font.drawChar(charCode, textX, textY);
                            }
                            
                            textX += spacing + charWidth;
                        }
                    }
                    catch(Throwable ex)
                    {
                    }
                }
                    
                return;
    
        }
        catch(Throwable ex)
        {
        }
    }

    public final StringTable wrap(String markup, int width)
    {
        StringTable table = new StringTable();

        if(markup != null && markup.length() > 0)
        {
            int letterSpacing = this.letterSpacing;
            int spaceSize = spaceWidth;
            int lineEndPos = 0;
            int tag = 1;
            int start;
            int end = 0;
            int fontIdx;

            int eol;
            int textlineCount = 0;
            int lineWidth = 0;

            boolean isMarkup = markup.charAt(0) == 11;

            if(isMarkup)
            {
                end = 2 + (tag = markup.charAt(1));
            }

            int len = markup.length();
            eol = end;
            start = end;

            boolean breakLine = false;
            int prevSymbol = 255;
            boolean lastSpace = false;
            ItemLoader current = this;
            ItemLoader wrapFont = current;
            int fcolorIdx = 0;
            int blink = 0;
            int align = -1;
            int lineColorIdx = 0;
            int lineBlink = 0;
            int lineAlign = -1;

            while(end < len && textlineCount <= 2000)
            {
                if(!breakLine)
                {
                    char ch;
                    int charWidth;
                    
                    ch = markup.charAt(end++);
                    int symbol = current.mapChar(ch) & 0xFF;

                    if(symbol < 224)
                    {
                        lastSpace = false;

                        charWidth = current.getCharWidth(symbol);

                        // A glyph wider than the width still goes on an empty line.
                        if(lineWidth + charWidth > width && tag == 1 && lineWidth > 0)
                        {
                            // se comprobara si el width del texto excede al ancho
                            // maximo, y si lo hace, entonces la siguiente linea
                            // debe ser creada
                            breakLine = true;
                            lastSpace = true;

                            if(end > 0)
                            {
                                end--;
                                ch = markup.charAt(end - 1);
                            }

                            // la logica regresiva para el retorno de carro en caso de que
                            // exceda el ancho maximo en la medicion de texto. :)
                            for(; end > 0 && ch < 32; ch = markup.charAt(end - 1))
                            {
                                end--;
                            }
                        }
                        else
                        {
                            lineWidth += charWidth + letterSpacing;
                        }
                    }
                    else
                    {
                        // It isn't a printable symbol, maybe it's a markup code
                        switch(symbol)
                        {
                            case 254: // <char code="10"/> Line Feed
                                // if the flag of last space is on, we
                                // desactivate it and we don't change line
                                if(lastSpace)
                                {
                                    lastSpace = false;
                                }
                                else
                                {
                                    // we need to change line
                                    breakLine = true;
                                    lineEndPos = lineWidth;
                                    eol = end;
                                }
                                break;
                            case 255: // <char code="32"/> Space
                                lastSpace = false;
                                lineWidth += spaceSize;

                                if(prevSymbol < 224)
                                {
                                    lineEndPos = lineWidth;
                                    eol = end;
                                }

                                break;
                            default:
                                if(symbol >= 240 && symbol <= 249)
                                {
                                    fcolorIdx = symbol - 240;
                                }
                                else if(symbol >= 232 && symbol <= 238)
                                {
                                    fontIdx = symbol - 232;
                                    
                                    try
                                    {
                                        ItemLoader f = this.engine.getFont(fontIdx);
                                        if(f != null) current = f;
                                    }
                                    catch(Throwable ex) {}
                                }
                                else if(symbol == 225)
                                {
                                    blink = 0;
                                }
                                else if(symbol == 226)
                                {
                                    if(blink + 1 < BLINK_PERIODS.length) blink++;
                                }
                                else if(symbol == 227)
                                {
                                    align = 0;
                                }
                                else if(symbol == 228)
                                {
                                    align = 1;
                                }
                                else if(symbol == 229)
                                {
                                    align = 2;
                                }
                                break;
                        }
                    }

                    prevSymbol = symbol;
                }
                else
                {
                    // emit the finished line
                    if(lineEndPos == 0)
                    {
                        // no word ended on this line: it ends where the scan stopped
                        eol = end;
                        
                        lineEndPos = lineWidth;
                    }

                    // setear la posicion donde inicia la siguiente linea
                    lineWidth -= lineEndPos;
                    // resetear la pos de la ultima palabra
                    lineEndPos = 0;

                    table.addEntry(markup.substring(start, eol), textlineCount++, wrapFont.fontIndex, lineColorIdx, lineBlink, lineAlign);
                    
                    wrapFont = current;
                    lineColorIdx = fcolorIdx;
                    lineBlink = blink;
                    lineAlign = align;
                    
                    start = eol;

                    breakLine = false;
                }
            }

            if(textlineCount <= 2000 && start < len)
            {
                table.addEntry(markup.substring(start, len), textlineCount, wrapFont.fontIndex, lineColorIdx, lineBlink, lineAlign);
            }
        }

        table.startOffsets = GameMode.resize(table.startOffsets, table.count);
        table.endOffsets = GameMode.resize(table.endOffsets, table.count);
        table.flags = GameMode.resize(table.flags, table.count);
        
        return table;
    }
}
