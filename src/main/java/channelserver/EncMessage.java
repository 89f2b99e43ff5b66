/*
 * Builds and parses one framed binary message at a time in a growable byte buffer. A frame is
 * encPrefix, a type byte, a two-byte big-endian content length, the content and encPostfix, so
 * with five prefix bytes the type sits at index 5, the length at 6 and 7, and the content starts
 * at 8. addData appends bytes and fills in type, length and initTime once enough bytes exist.
 * isWhole reports a complete frame, and isValid then extracts its content and carries any extra
 * bytes into the next frame.
 */
package channelserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Represents the binary protocol message whether incoming or outgoing.
 * 
 */
public class EncMessage {
    /**
     * These are values for the type byte at index encPrefix.length; hasSubHeader treats any type
     * above 10, such as POLLCOMMAND and DISPCOMMAND, as carrying a one-byte sub-header before the
     * text.
     */
    public static final byte COM0 = 1;
    public static final byte KEEPALIVE = 2;
    public static final byte COM1 = 3;
    public static final byte NOTDETECTED = 0;
    public static final byte FIRMUPDATE = 4;
    public static final byte ATMSETUPDATE = 5;
    public static final byte TC65SETUPDATE = 6;
    public static final byte DISPCOMMAND = 12;
    public static final byte POLLCOMMAND = 11;
    public static final byte INTERRUPT = 1;
    public static final byte NOINTERRUPT = 0;
    public static final byte LASTANSWERPACKET = 1;
    public static final byte NOTLASTANSWERPACKET = 0;
    
    public static byte[] encPrefix = {(byte) 200, (byte) 202, (byte) 203, (byte) 204, (byte) 205};
    
    public static byte[] encPostfix = {(byte) 13, (byte) 10};
    
    public long initTime = 0;
    
    public byte type = 0;
    public int length = -1;
    
    private ByteArrayOutputStream data = new ByteArrayOutputStream(128);
    public EncMessage(){}
    public EncMessage(byte[] content) throws IOException{
        addData(encPrefix);
        addData(new byte[]{COM0});
        addData(convLength(content.length));
        addData(content);
        addData(encPostfix);
    }
    
    public EncMessage(byte type, byte[] content) throws IOException{
        addData(encPrefix);
        addData(new byte[]{type});
        addData(convLength(content.length));
        addData(content);
        addData(encPostfix);
    }
    
    
    /**
     * The layout here is the prefix, the type byte, then the length of the content, which is the
     * interrupt byte (the sub-header) followed by "password command".
     */
    public static EncMessage getCommandMessage(String command, String password,
            boolean interrupt, boolean polling) throws IOException{
        EncMessage em = new EncMessage();
        em.addData(encPrefix);
        em.addData(new byte[]{polling ? POLLCOMMAND : DISPCOMMAND});
        
        byte[] c = (password + " " + command).getBytes();
        // The length covers the sub-header byte plus the text, hence the + 1: password "p" and
        // command "x" give "p x", three bytes, so the length is 4.
        em.addData(convLength(c.length + 1));
        em.addData(new byte[]{interrupt ? INTERRUPT : NOINTERRUPT});
        em.addData(c);
        em.addData(encPostfix);
        
        return em;
    }
    
    public boolean isEmpty(){
        return data.size() == 0;
    }
    
    public boolean hasSubHeader(){
        return type > 10;
    }
    
    public boolean isLastAnswerPacket(){
        int flagIndex = encPrefix.length + 3;
        
        byte[] d = getData();
        
        // Index encPrefix.length + 3 is the first content byte, the sub-header; a buffer too short
        // to hold it reads as not last.
        return d.length > flagIndex && d[flagIndex] == LASTANSWERPACKET;
    }
    
    public boolean isWhole(){
        // A whole frame needs length + 10 bytes with the shown prefix and postfix, so length 4
        // needs 14 bytes; extra bytes beyond that still count as whole.
        return length > -1 && data.size() >= (length + encPrefix.length + 3
                + encPostfix.length);
    }
    
    public final void addData(byte[] d) throws IOException{
        data.write(d);
        
        // type 0 and length -1 mean not yet parsed, and each is read only once: length when eight
        // header bytes exist, type when six exist. Each check copies the whole buffer.
        if(length == -1 && data.size() >= encPrefix.length + 3)
            length = parseLength(data.toByteArray());
        
        if(type == 0 && data.size() >= encPrefix.length + 1)
            type = data.toByteArray()[encPrefix.length];
        
        if(initTime == 0)
            initTime = System.currentTimeMillis();
    }
    
    public String getCommandAnswer(){
        byte[] d = getData();
        
        if(length < 1 || d.length < encPrefix.length + 3 + length)
            return null;
        
        // Skips the sub-header byte. For length 6 and content 0x01 'a' '!' 'b' 'c' 'd', the five
        // bytes "a!bcd" split on "!" and the part after it, "bcd", is returned; getCommandText
        // returns the part before it.
        byte[] answer = new byte[length - 1];
        
        System.arraycopy(d, encPrefix.length + 4, answer, 0, answer.length);
        
        String[] s = new String(answer).split("!");
        
        if(s.length < 2)
            return null;
        
        return s[1];
    }
    
    public String getCommandText(){
        byte[] d = getData();
        
        if(length < 1 || d.length < encPrefix.length + 3 + length)
            return null;
        
        byte[] answer = new byte[length - 1];
        
        System.arraycopy(d, encPrefix.length + 4, answer, 0, answer.length);
        
        String[] s = new String(answer).split("!");
        
        if(s.length < 2)
            return null;
        
        return s[0];
    }
    
    
    public byte[] getData(){
        return data.toByteArray();
    }
    
    public byte[] isValid() throws IOException{
        byte[] mes = data.toByteArray();
        
        // Both markers must sit where the parsed length says. If the buffer is shorter,
        // copyOfRange pads with zero bytes, the postfix cannot match, and null comes back with the
        // state untouched.
        if(Arrays.equals(Arrays.copyOfRange(mes, 0, encPrefix.length), encPrefix)
                && Arrays.equals(Arrays.copyOfRange(mes, encPrefix.length + 3 + length, 
                encPrefix.length + 3 + length + encPostfix.length), encPostfix)){
            
            int whole1stLength = encPrefix.length + 3 + length + encPostfix.length;
            
            byte[] toReturn = Arrays.copyOfRange(mes, encPrefix.length + 3, encPrefix.length + 3 + length);
            
            if(mes.length > whole1stLength){
                byte[] rest = new byte[mes.length - whole1stLength];
                
                System.arraycopy(mes, whole1stLength, rest, 0, rest.length);
              
                System.out.println("rest: " + new String(rest));
                
                // The fields are cleared before the leftover bytes are re-added, so that addData
                // parses type and length afresh from the next frame's header.
                data.reset();
                length = -1;
                type = 0;
                initTime = 0;
                
                addData(rest);
            } else {
                data.reset();
                length = -1;
                type = 0;
                initTime = 0;
            }
            
            return toReturn;
        }
        
        return null;
    }
    
    private int parseLength(byte[] beginning){
        byte[] temp = new byte[2];
        
        System.arraycopy(beginning, encPrefix.length + 1, temp, 0, 2);
        
        return convLength(temp);
    }
    
    public static byte[] convLength(int length){
        // Keeps only the low 16 bits, big-endian: 300 gives 0x01 0x2C, and values of 65536 or more
        // lose their high bits.
        byte[] l = ByteBuffer.allocate(4).putInt(length).array();
        
        return new byte[]{l[l.length - 2], l[l.length - 1]};
    }
    
    
    private static int convLength(byte[] length) {
        int val = 0;
        
        for (int i=0; i < length.length; i++){
           val = val << 8;
           // Masking with 0xFF keeps bytes above 127 unsigned; 0x01 0x2C decodes to 256 + 44 =
           // 300.
           val = val + (length[i] & 0xFF);
        }
        
        return val;
     }
}
