package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Engine settings sent by the server (opcode 123), plus the platform's MIDP 2 switch.
 */
public final class Settings {

   /**
    * True when MIDP 2 drawRegion is available; set by the platform at start.
    */
   public static boolean extended;
   /**
    * Script variable ids; [8] and [9] hold the id and the content type of the track opcode 46
    * plays.
    */
   public short[] varIds;
   /**
    * Label slots of the message box: mode, pending text, name, prompt.
    */
   public byte[] chatSlots;
   public String defaultName;

   /**
    * Stream: varIds (short array), chatSlots (byte array), defaultName (UTF), clampToScreen
    * (boolean), the keypad input mode labels (string array), then per mode its key codes (short
    * array, empty for direct input) and the characters of each key (string array; for direct input
    * [0] holds the allowed characters and [1] character ranges as bound pairs). Arrays are in
    * GameMode's readShortArray/readByteArray/readStringArray format.
    */
   public final void load(DataInputStream in) throws IOException {
      // Read order must follow the stream exactly, since every field is consumed in sequence and
      // none is length-prefixed as a whole.
      this.varIds = GameMode.readShortArray(in);
      this.chatSlots = GameMode.readByteArray(in);
      this.defaultName = in.readUTF();
      ClipSettings.clampToScreen = in.readBoolean();
      String[] labels = GameMode.readStringArray(in);
      // Both tables are indexed like labels, one entry per input mode.
      short[][] codes = new short[labels.length][];
      String[][] chars = new String[labels.length][];
      for(int i = 0; i < labels.length; ++i) {
         codes[i] = GameMode.readShortArray(in);
         // An empty key code list marks a direct input mode and is stored as null, so a null entry
         // means direct input.
         if(codes[i].length == 0) {
            codes[i] = null;
         }

         chars[i] = GameMode.readStringArray(in);
      }

      // The key tables are assigned only once every mode has been read, so a read failing midway
      // leaves the previous tables in place.
      KeypadTextInput.keyCodes = codes;
      KeypadTextInput.keyChars = chars;
      KeypadTextInput.labels = labels;
   }
}
