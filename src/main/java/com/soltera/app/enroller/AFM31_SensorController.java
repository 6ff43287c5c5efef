/*
 * Finds a fingerprint sensor among the serial ports and runs its command set through jSerialComm,
 * while also serving as a JavaFX Task so that prompts can reach the screen.
 * discoverFingerprintSensor has to succeed first: it probes every port with a test-connection
 * packet and keeps the first port that replies with a full 26-byte packet. Each command method
 * then writes one request to that stored port and reads one fixed-length reply, whose byte at
 * offset 8 is compared with SUCCESS. Both enrollment loops prompt, wait for a finger, capture an
 * image and build a template in RAM buffer 0, 1 or 2. After three good captures they merge the
 * templates, then either store the result in slot 1 or download buffer 0 as hex into the shared
 * template field.
 */
package com.soltera.app.enroller;

import com.soltera.app.desktop.FXMLScannerController;
import com.soltera.app.desktop.LangTranslator;
import com.fazecast.jSerialComm.SerialPort;

import java.util.HashMap;

import javafx.concurrent.Task;

/**
 * One shared instance comes from getInstance; of the Task behaviour, only call and updateMessage
 * are used, and call returns null for its Long result.
 */
public class AFM31_SensorController  extends Task<Long> implements IFingerprintSensor
{

    /**
     * The body is empty, so calling this through the interface has no effect on this sensor.
     */
    @Override
    public void turnSensorLedOn()
    {
        
    }

    /**
     * Returns true only when a full 26-byte reply arrives and its byte at offset 10 is 1. A short
     * read, any other flag value or an exception gives false, and an exception is logged rather
     * than thrown. waitFingerUp and waitFingerDown both poll through this method.
     */
    @Override
    public boolean detectFinger() {
        boolean result = false;
        try {
            byte[] command = Utilities.convertHexStringToByteArray(COMMAND_DETECT_FINGER);
               
            fingerprintSensorSerialPort.writeBytes(command, command.length);
            byte [] response = new byte [REGULAR_PACKET_LENGTH];

            // With blocking reads, readBytes returns once 26 bytes have arrived or the port
            // timeout runs out. The count can therefore be lower than 26, and that case is
            // rejected just below.
            int numRead = fingerprintSensorSerialPort.readBytes(response, REGULAR_PACKET_LENGTH);        
            
            if(numRead <  REGULAR_PACKET_LENGTH)
            {
                System.out.println("Detect finger failed");
                return result;
            }
            if(response[DETECT_FINGER_RESPONSE] ==  0x01)
            {
                // finger is detected on sensor
                result = true;
            }
            else
            if(response[DETECT_FINGER_RESPONSE] ==  0x00){
                // no finger is detected on sensor
            result = false;
            }
        }
        catch (Exception e1) {
           LogController.getInstance().log(TAG, e1);
        }

        return result;
    }

    /**
     * Clears slot 1 first. Three captures then fill RAM buffers 0, 1 and 2, because 3 -
     * fingerEnrollCount gives 0, 1, 2. The result is merged and stored back into slot 1. Returns
     * SUCCESS only when the merge and the store succeed, else FAIL.
     */
    @Override
    public int enrollAndStore()
    {
        // Stays FAIL unless the merge and the store both succeed in the round that completes the
        // third capture.
        int status = FAIL;
        // Counts the captures still needed. 3 - fingerEnrollCount picks the RAM buffer: 3 gives 0,
        // 2 gives 1 and 1 gives 2.
        int fingerEnrollCount = 3;
        // Slot 1 is both cleared and written, so each enrollment replaces whatever slot 1 held.
        short numberOfTemplate = 0x0001;
        
        // 1. delete template in position numberOfTemplate
        deleteTemplate(numberOfTemplate);
        
        // 2. enroll 3 fingers and store merged template on position numberOfTemplate
        int watchDog = 0;
        // The switch only changes the text for counts 2 and 1, so count 3 keeps the first-time
        // text. A round whose capture fails shows the same prompt again, because the count is
        // unchanged.
        String messageText = "Place_your_finger_first_time";
        do {
            switch (fingerEnrollCount) {
                case 2:
                    messageText = "Place_your_finger_second_time";
                    break;
                case 1:
                    messageText = "Place_your_finger_third_time";
                    break;
            }
            updateMessage(translator.translate(messageText));
            System.out.println(messageText);
            // Polls up to 100 times and returns whether or not a finger was seen. getImage still
            // runs next, and without a finger it fails and the round is spent.
            waitFingerDown(100);
            if (getImage()) {
                // The count drops only when template generation succeeds, so a failed generation
                // retries the same buffer in the next round.
                if (generateTemplate(3-fingerEnrollCount)) {
                    fingerEnrollCount--;
                }
                // Runs after every image capture, successful template or not, so the next round
                // starts only once the finger has left the sensor.
                waitFingerUp();
            }
            // The merge and store happen in the same round as the third successful capture.
            if (fingerEnrollCount == 0) {
                // Join the three templates, then store template
                if (mergeTemplate() && storeMerged(numberOfTemplate)) {
                    status = SUCCESS;
                }
            }
            // Ends the loop after 10 rounds even if fewer than three captures succeeded. In that
            // case nothing is merged or stored, and FAIL is returned.
            watchDog++;
        } while (fingerEnrollCount > 0 && watchDog < 10);
        
        // This prompt is shown on success and on failure alike.
        updateMessage(translator.translate("Lift_your_finger"));     
        return status;
    }

    /**
     * This method and the three enroll steps below throw UnsupportedOperationException, so
     * enrollment on this sensor goes through enrollAndStore or enrollInBuffer.
     */
    @Override
    public String getEnrollData()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int enrollFirst()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int enrollSecond()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int enrollThird()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
     private static final String TAG = AFM31_SensorController.class.getSimpleName();
     /**
      * Created on the first getInstance call and returned by every later call.
      */
     private static AFM31_SensorController serialControllerInstance = null;
     
     /**
      * Only discoverFingerprintSensor assigns this field. The command methods call it directly, so
      * a discovery that succeeded must come before any of them.
      */
     public SerialPort fingerprintSensorSerialPort; 
     
     // UART settings
    private static final int UART_BAUD_RATE = 115200;
    private static final int UART_TRANSFER_DELAY = 30;
    /**
     * The kept port gets 7000 ms of blocking-read timeout so that capture commands can wait for
     * the sensor. Probing during discovery uses the 1000 ms values below.
     */
    private static final int UART_ENROLL_READ_TIMEOUT = 7000;
    private static final int UART_GENERIC_READ_TIMEOUT = 1000;
    private static final int UART_GENERIC_WRITE_TIMEOUT =1000;
    /**
     * Length of every command packet written and every ordinary reply read.
     */
    private static final int REGULAR_PACKET_LENGTH = 26;
    /**
     * A template data packet of 510 bytes loses a 10-byte header and a 2-byte checksum in
     * downloadBufer: 510 - 10 - 2 = 498, which is TEMPLATE_LENGTH.
     */
    private static final int TEMPLATE_DATA_PACKET_LENGTH = 510;
    private static final int TEMPLATE_LENGTH = 498;
    /**
     * Upper end of the slot range that deleteAllTemplates clears, starting at 1.
     */
    static final int  MAX_TEMPLATES = 1700;

    //messages
    private static final String MESSAGE_BAD_PACKET = "Времето за изчакване изтече";
    private static final String MESSAGE_BAD_IMAGE_QUALITY = "Лошо качество на отпечатъка";
    private static final String MESSAGE_NO_FINGER_DETECTED = "Времето за изчакване изтече";
    private static final String MESSAGE_TEMPLATE_FAILED = "Неуспешно сканиране";
    private static final String MESSAGE_INTERNAL_ERROR = "Вътрешна грешка";
    private static final String MESSAGE_MEMORY_ERROR = "Грешка в паметта";
    private static final String MESSAGE_FIRMWARE_ERROR = "Повреда в сензара";

    // Results of operations with the fingerprint sensor
    private static final byte SUCCESS = 0x00;
    /**
     * SUCCESS (0) is the value each command method expects at RESPONSE_CODE_LSB of the reply.
     * SUCCESS and FAIL are also the int results returned by enrollAndStore and enrollInBuffer.
     */
    private static final byte FAIL = 0x01;
    private static final byte ERR_VERIFY = 0x10;
    private static final byte ERR_IDENTIFY = 0x11;
    private static final byte ERR_TMPL_EMPTY = 0x12;
    private static final byte ERR_TMPL_NOT_EMPTY = 0x13;
    private static final byte ERR_ALL_TMPL_EMPTY = 0x14;
    private static final byte ERR_EMPTY_ID_NOEXIST = 0x15;
    private static final byte ERR_BROKEN_ID_NOEXIST = 0x16;
    private static final byte ERR_INVALID_TMPL_DATA = 0x17;
    private static final byte ERR_DUPLICATION_ID = 0x18;
    private static final byte ERR_BAD_QUALITY = 0x19;
    private static final byte ERR_MERGE_FAIL = 0x1A;
    private static final byte ERR_MEMORY = 0x1C;
    private static final byte ERR_INVALID_TMPL_NO = 0x1D;
    private static final byte ERR_INVALID_PARAM = 0x22;
    private static final byte ERR_GEN_COUNT = 0x25;
    private static final byte ERR_INVALID_BUFFER_ID = 0x26;
    private static final byte ERR_FP_NOT_DETECTED = 0x28;
    private static final byte ERR_TIME_OUT = 0x23;
    private static final byte ERR_FP_CANCEL = 0x41;

    // Responses of the sensor on the different commands
    private static final byte RESPONSE_CODE_LSB = 0x08;
    /**
     * RESPONSE_CODE_LSB (8) and DETECT_FINGER_RESPONSE (10) are byte offsets into a 26-byte reply,
     * not values. Byte 8 carries the result code and byte 10 the finger-present flag.
     */
    private static final byte DETECT_FINGER_RESPONSE = 0x0A;
    
    
    
    // Sensor commands 1
    private static final short CMD_TEST_CONNECTION = 0x0001;
    /**
     * Command codes are passed to CommandAFM31.getCommand together with a length and arguments.
     * The methods then write REGULAR_PACKET_LENGTH bytes of the built packet.
     */
    private static final short CMD_SET_PARAM = 0x0002;
    private static final short CMD_GET_PARAM = 0x0003;
    private static final short CMD_GET_DEVICE_INFO = 0x0004;
    private static final short CMD_ENTER_IAP_MODE = 0x0005;
    private static final short CMD_GET_IMAGE = 0x0020;
    private static final short CMD_FINGER_DETECT = 0x0021;
    private static final short CMD_UP_IMAGE = 0x0022;
    private static final short CMD_DOWN_IMAGE = 0x0023;
    private static final short CMD_STORE_CHAR = 0x0040;
    private static final short CMD_LOAD_CHAR = 0x0041;
    private static final short CMD_UP_CHAR = 0x0042;
    private static final short CMD_DOWN_CHAR = 0x0043;
    private static final short CMD_DEL_CHAR = 0x0044;
    private static final short CMD_GET_EMPTY_ID = 0x0045;
    private static final short CMD_GET_STATUS = 0x0046;
    private static final short CMD_GET_BROKEN_ID = 0x0047;
    private static final short CMD_GET_ENROLL_COUNT = 0x0048;
    private static final short CMD_GENERATE = 0x0060;
    private static final short CMD_MERGE = 0x0061;
    private static final short CMD_MATCH = 0x0062;
    private static final short CMD_SEARCH = 0x0063;
    private static final short CMD_VERIFY = 0x0064;
    private static final short CMD_SET_MODULE_SN = 0x0008;
    private static final short CMD_GET_MODULE_SN = 0x0009;

    // Prebuilt command packets
    private static final String COMMAND_TEST_CONNECTION = "55AA000001000000000000000000000000000000000000000001";
    /**
     * Hex text turned into bytes by Utilities.convertHexStringToByteArray.
     * discoverFingerprintSensor sends COMMAND_TEST_CONNECTION and detectFinger sends
     * COMMAND_DETECT_FINGER.
     */
    private static final String COMMAND_DETECT_FINGER = "55AA000021000000000000000000000000000000000000002001";
    private static final String COMMAND_GET_STATUS = "55AA000046000200010000000000000000000000000000004801";
    private static final String COMMAND_GET_BROKEN_ID = "55AA0000470004000100D0070000000000000000000000002202";
    private static final String COMMAND_ENROLL_AND_STORE = "55AA18010000000000000000000000000000000000001801";
    private static final String COMMAND_GET_ENROLL_DATA = "55AA19010000000000000000000000000000000000001901";
    private static final String COMMAND_SET_FINGER_TIMEOUT = "55AA0E010200070000000000000000000000000000001701";
    private static final String COMMAND_CANCEL = "55AA30010000000000000000000000000000000000003001";

    private final HashMap <Integer,String> errorCodeMessages = new HashMap<>();
    
    /**
     * "x" means no template has been read. enrollInBuffer resets it to "x" and then sets the hex
     * template, or "x" again if the download fails.
     */
    private String template = "x";
    
    /**
     * Static and reassigned on every getInstance call. Any prompt goes through it, so the instance
     * must come from getInstance before an enrollment runs.
     */
    private static LangTranslator translator;
    //Just to test methods you need a non JavaFX thread
    public boolean tests = false;
    /**
     * Set by setUI. While it is null, updateMessage only feeds the Task message.
     */
    public FXMLScannerController controllUI;
    
    
     /**
      * The translator is refreshed on every call, and the instance is created only when none
      * exists yet.
      */
     public static AFM31_SensorController getInstance() 
    {
        translator = LangTranslator.getInstance();
        if(serialControllerInstance == null)
        {
            serialControllerInstance = new AFM31_SensorController();
        }
        
        return serialControllerInstance;
    }
     
     /**
      * Each port is probed at 115200 baud with 1000 ms blocking reads: the test packet is written,
      * up to 26 bytes are read and the probe port is closed. The first port that returns all 26
      * bytes is reopened and kept, and true is returned. If no port qualifies, false is returned
      * and the field keeps its previous value, a port already closed at the start or null.
      */
     public boolean discoverFingerprintSensor(){
        if (fingerprintSensorSerialPort != null) fingerprintSensorSerialPort.closePort();
         
        SerialPort[] ports = SerialPort.getCommPorts();
        
        CommandAFM31.getCommand(CMD_TEST_CONNECTION,(short) 0,(short) 0);
          
        
       for(SerialPort port : ports)  { 
           System.out.println("Port "+port);
            port.setBaudRate(UART_BAUD_RATE);
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, UART_GENERIC_READ_TIMEOUT, UART_GENERIC_WRITE_TIMEOUT);
            port.openPort();
            
            // Send a command to the sensor
            if(port.isOpen()){
                byte[] command = Utilities.convertHexStringToByteArray(COMMAND_TEST_CONNECTION);
               
                port.writeBytes(command, command.length);
                byte [] response = new byte [REGULAR_PACKET_LENGTH];

                int numRead = port.readBytes(response, REGULAR_PACKET_LENGTH);

                port.closePort();
                
                if(numRead == REGULAR_PACKET_LENGTH){
                    if (!checkCRC(response)) {
                        System.out.println("Check sum problem");
                    }
                     System.out.println("Response OK");
                     System.out.println("CRC:"+checkCRC(response));
                     System.out.println("response "+Utilities.convertByteArrayToHexString(response));
                    
                    //Sensor responded. Find its port and store.
                    fingerprintSensorSerialPort = SerialPort.getCommPort(port.getSystemPortName());
                    fingerprintSensorSerialPort.setBaudRate(UART_BAUD_RATE);
                    fingerprintSensorSerialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, UART_ENROLL_READ_TIMEOUT, UART_GENERIC_WRITE_TIMEOUT);
                    fingerprintSensorSerialPort.openPort();
                    
                    return true;
                }
                 
                
            }
       }
       return false;
    }
     
    /**
     * Returns false when no port has been discovered, instead of failing on the null field.
     */
    public boolean isSensorPortOpened()
    {
        if (fingerprintSensorSerialPort != null)
        {
            return fingerprintSensorSerialPort.isOpen();
        }
        else
    
        return false;
    }
     
     
    // Use this method to get the name of the fingerprint sensor port    
     void listPorts(){
        SerialPort ports[] = SerialPort.getCommPorts();
 
          for (int i = 0; i < ports.length; i++)
              System.out.println("serial:"+ports[i]);
    }

    /**
     * Adds the unsigned bytes before the last two into a short and compares the sum with the last
     * two bytes read low byte first. For example, a sum of 288 matches trailing bytes 0x20, 0x01,
     * since 1*256 + 32 = 288. Both sides are narrowed to short, so they match modulo 65536 even
     * when the high byte is above 0x7F.
     */
    private boolean checkCRC(byte[] buffer) {
        short cs = 0;
        short rcrc = (short)(buffer[buffer.length-1]*256 +unsign(buffer[buffer.length-2])) ;
        
        for(int i = 0 ;i < buffer.length - 2;i++) {
            cs += unsign(buffer[i]);
        }
        
        return cs == rcrc;
    }

    /**
     * Maps the signed range -128..-1 back to 128..255. For example, the byte 0xF0 is -16 and comes
     * back as 240. Values from 0 to 127 pass through unchanged.
     */
    private short unsign(byte by) {
        if (by < 0) {
            return (short)(by+256);
        }
        return by;
    }
    
    // Return Slot status. False - empty, True - used slot
    private boolean isSlotUsed(short slot){
        int ret = 0;
        System.out.println("get status");
        // Get status command
        byte[] outBuffer =  CommandAFM31.getCommand(CMD_GET_STATUS,(short) 0x0002,(short) 0x0001);
                
        byte[] inputBuffer = new byte[REGULAR_PACKET_LENGTH];

        // read a packet from the fingerprint sensor
        if(fingerprintSensorSerialPort.isOpen()){
            fingerprintSensorSerialPort.writeBytes(outBuffer, REGULAR_PACKET_LENGTH);
            ret = fingerprintSensorSerialPort.readBytes(inputBuffer, REGULAR_PACKET_LENGTH);

            if(ret == REGULAR_PACKET_LENGTH){
                System.out.println("status response "+Utilities.convertByteArrayToHexString(inputBuffer));
                
                // byte 10 holds the slot status
                if(inputBuffer[10] == 0x01)
                {
                    System.out.println("Slot is not empty");
                    return true;
                } else {
                    System.out.println("Empty slot");
                return false;
                }
            
            }
            else{
                System.out.println("Erroneous response " + ret);
            } 
        } else {
            System.out.println("port is closed");
                return false;
        }
    return false;
    }
    
    // Delete a template out o a slot
    private void deleteTemplate(short slot) {
        int ret;

        byte[] outBuffer =  CommandAFM31.getCommand(CMD_DEL_CHAR,(short) 0x0004,slot,slot);
        
        System.out.println("del template command "+Utilities.convertByteArrayToHexString(outBuffer));
        
        byte[] inputBuffer = new byte[REGULAR_PACKET_LENGTH];

        if(fingerprintSensorSerialPort.isOpen()){
            fingerprintSensorSerialPort.writeBytes(outBuffer, REGULAR_PACKET_LENGTH);
            ret = fingerprintSensorSerialPort.readBytes(inputBuffer, REGULAR_PACKET_LENGTH);
        } else {
            System.out.println("port is closed");
        }
        System.out.println("del template response "+Utilities.convertByteArrayToHexString(inputBuffer));
    }

    private void deleteAllTemplates() {
        int ret;

        byte[] outBuffer =  CommandAFM31.getCommand(CMD_DEL_CHAR,(short) 0x0004,(short) 0x0001, (short) MAX_TEMPLATES);
        
        System.out.println("del template command "+Utilities.convertByteArrayToHexString(outBuffer));
        
        byte[] inputBuffer = new byte[REGULAR_PACKET_LENGTH];

        if(fingerprintSensorSerialPort.isOpen()){
            fingerprintSensorSerialPort.writeBytes(outBuffer, REGULAR_PACKET_LENGTH);
            ret = fingerprintSensorSerialPort.readBytes(inputBuffer, REGULAR_PACKET_LENGTH);
        } else {
            System.out.println("port is closed");
        }
        System.out.println("del template response "+Utilities.convertByteArrayToHexString(inputBuffer));
    }
    
    /**
     * Asks the sensor to capture an image. The result is true when the reply's code byte is
     * SUCCESS, and false when nothing is read, the code differs or the port is closed.
     */
    private boolean getImage() {
        int ret = 0;

        byte[] outBuffer =  CommandAFM31.getCommand(CMD_GET_IMAGE,(short) 0x0000,(short) 0x0000,(short) 0x0000);
        
        System.out.println("get image command "+Utilities.convertByteArrayToHexString(outBuffer));
        
        byte[] inputBuffer = new byte[REGULAR_PACKET_LENGTH];

        if(fingerprintSensorSerialPort.isOpen()){
            fingerprintSensorSerialPort.writeBytes(outBuffer, REGULAR_PACKET_LENGTH);
            ret = fingerprintSensorSerialPort.readBytes(inputBuffer, REGULAR_PACKET_LENGTH);
            if(ret == 0)
            {
                System.out.println("No response from sensor");
                return false;
            }
            if(inputBuffer[RESPONSE_CODE_LSB] == SUCCESS)
            {
                System.out.println("Get image command response "+Utilities.convertByteArrayToHexString(inputBuffer));
                return true;
            }
            else 
            {
                System.out.println("No finger found on sensor");
                return false;
            }
        } else {
            System.out.println("port is closed");
            return false;
        }


    }
    
    /**
     * Accepts only buffers 0 to 2 and rejects others without sending anything. The enroll loops
     * pass 3 - fingerEnrollCount, which stays within that range while the count runs from 3 down
     * to 1.
     */
    private boolean generateTemplate(int ram_buffer) {
        
        if(ram_buffer < 0 || ram_buffer >2) {
            // Wrong buffer ID
            System.out.println("Wrong buffer number");
            return false;
        }
        int ret = 0;    
        // for ram_buffer must be 0 to 2
        byte[] outBuffer =  CommandAFM31.getCommand(CMD_GENERATE,(short) 0x0002,(short) ram_buffer);
        
        System.out.println("Generate template command "+Utilities.convertByteArrayToHexString(outBuffer));
        
        byte[] inputBuffer = new byte[REGULAR_PACKET_LENGTH];

       if(fingerprintSensorSerialPort.isOpen()){
            fingerprintSensorSerialPort.writeBytes(outBuffer, REGULAR_PACKET_LENGTH);
            ret = fingerprintSensorSerialPort.readBytes(inputBuffer, REGULAR_PACKET_LENGTH);
            if(ret == 0)
            {
                System.out.println("No response from sensor");
                return false;
            }
            if(inputBuffer[RESPONSE_CODE_LSB] == SUCCESS)
            {
                System.out.println("Template creation response "+Utilities.convertByteArrayToHexString(inputBuffer));
                return true;
            }
            else 
            {
                System.out.println("Something goes wrong in template creation");
                return false;
            }
        } else {
            System.out.println("port is closed");
            return false;
        }
        
    }
    
    /**
     * Merges the three captured RAM buffers. storeMerged and downloadBufer then take the result
     * from buffer 0, as the enroll loops use it.
     */
    private boolean mergeTemplate() {
        int ret = 0;
        byte[] outBuffer =  CommandAFM31.getCommand(CMD_MERGE,(short) 0x0003,(short) 0x0000, (short) 0x0003);
        System.out.println("Merge template command "+Utilities.convertByteArrayToHexString(outBuffer));
        
        byte[] inputBuffer = new byte[REGULAR_PACKET_LENGTH];

       if(fingerprintSensorSerialPort.isOpen()){
            fingerprintSensorSerialPort.writeBytes(outBuffer, REGULAR_PACKET_LENGTH);
            ret = fingerprintSensorSerialPort.readBytes(inputBuffer, REGULAR_PACKET_LENGTH);
            if(ret == 0)
            {
                System.out.println("No response from sensor");
                return false;
            }
            if(inputBuffer[RESPONSE_CODE_LSB] == SUCCESS)
            {
                System.out.println("Merge response "+Utilities.convertByteArrayToHexString(inputBuffer));
                return true;
            }
            else 
            {
                System.out.println("Something goes wrong in merge operation "+Utilities.convertByteArrayToHexString(inputBuffer));
                return false;
            }
        } else {
            System.out.println("port is closed");
            return false;
        }
        
    }

    /**
     * Returns the hex template left by the last enrollInBuffer, or "x" if none was read.
     */
    public String getTemplate() {
        return template;
    }
    
    /**
     * Writes RAM buffer 0 into the given slot. The arguments go to getCommand as slot first, then
     * buffer id.
     */
    private boolean storeMerged(short slot) {
        int ret = 0;
        short buffer_id = 0x0000;
        short len = 0x0004;
        byte[] outBuffer =  CommandAFM31.getCommand(CMD_STORE_CHAR,len, slot, buffer_id);
        
        System.out.println("Store template command "+Utilities.convertByteArrayToHexString(outBuffer));
        
        byte[] inputBuffer = new byte[REGULAR_PACKET_LENGTH];

        if(fingerprintSensorSerialPort.isOpen()){
        fingerprintSensorSerialPort.writeBytes(outBuffer, REGULAR_PACKET_LENGTH);
        ret = fingerprintSensorSerialPort.readBytes(inputBuffer, REGULAR_PACKET_LENGTH);
        if(ret == 0)
        {
            System.out.println("No response from sensor");
            return false;
        }
        if(inputBuffer[RESPONSE_CODE_LSB] == SUCCESS)
        {
            System.out.println("Store response "+Utilities.convertByteArrayToHexString(inputBuffer));
            return true;
        }
        else 
        {
            System.out.println("Something goes wrong in store operation "+Utilities.convertByteArrayToHexString(inputBuffer));
            return false;
        }  } else {
            System.out.println("port is closed");
            return false;
        }
    }

    /**
     * Shows the lift prompt, then loops until detectFinger returns false. A read failure or
     * exception in detectFinger also ends the wait, because both give false.
     */
    private void waitFingerUp() {
        System.out.println("Remove finger from sensor");
        updateMessage(translator.translate("Lift_your_finger"));
        while (detectFinger()) {
            
        }
    }

    /**
     * Gives up after count polls without reporting whether a finger was found, so the caller finds
     * out through the capture that follows.
     */
    private void waitFingerDown(int count) {
        while (count > 0) {
           if (detectFinger()) {
                return;
            } 
           count--;
        }
    }

        /**
         * Needs a port from discoverFingerprintSensor; the field is used directly.
         */
        public void closePort() {
        fingerprintSensorSerialPort.closePort();
    }

    public String readRam() {
        return "CMD_UP_CHAR";
    }
    
    /**
     * Loads the template in the given slot into RAM buffer 0. Returns true when the reply's code
     * byte is SUCCESS, and false on an empty read, another code or a closed port.
     */
    public boolean readTemplateToBuffer0(short slot) {
        int ret = 0;
        short buffer_id = 0x0000;
        short len = 0x0004;
        byte[] outBuffer =  CommandAFM31.getCommand(CMD_LOAD_CHAR,len, slot, buffer_id);
        
        System.out.println("Read template command "+Utilities.convertByteArrayToHexString(outBuffer));
        
        byte[] inputBuffer = new byte[REGULAR_PACKET_LENGTH];

        if(fingerprintSensorSerialPort.isOpen()){
        fingerprintSensorSerialPort.writeBytes(outBuffer, REGULAR_PACKET_LENGTH);
        ret = fingerprintSensorSerialPort.readBytes(inputBuffer, REGULAR_PACKET_LENGTH);
        if(ret == 0)
        {
            System.out.println("No response from sensor");
            return false;
        } else {
            if(inputBuffer[RESPONSE_CODE_LSB] != SUCCESS) {
                System.out.println("Something goes wrong in read template operation "+Utilities.convertByteArrayToHexString(inputBuffer));
                return false;
            } else {
                System.out.println("Read template in buffer response " +Utilities.convertByteArrayToHexString(inputBuffer));
                return true;
            }
        }
        
    } else {
            System.out.println("port is closed");
            return false;
        }
    }
    
    /**
     * Returns "x" when the port is closed, when the sensor does not answer, when the status
     * byte is not SUCCESS, or when the template packet is short or fails its checksum. A caller
     * can only tell a real template from a failure by checking for that value.
     */
    public String downloadBufer(short buffer) {
            short ex = 0x0000;
            String templ = "x";
            short len = 0x0002;
            int ret = 0;
            // Asks for the contents of the given RAM buffer. A 26-byte acknowledgment comes first,
            // then a separate 510-byte data packet.
            byte[] outBuffer =  CommandAFM31.getCommand(CMD_UP_CHAR,len, buffer, ex);
            byte[] inputBuffer = new byte[REGULAR_PACKET_LENGTH];
            byte[] inputData = new byte[TEMPLATE_DATA_PACKET_LENGTH];

            System.out.println("Read buffer command "+Utilities.convertByteArrayToHexString(outBuffer));

            if(fingerprintSensorSerialPort.isOpen()){
            fingerprintSensorSerialPort.writeBytes(outBuffer, REGULAR_PACKET_LENGTH);
            ret = fingerprintSensorSerialPort.readBytes(inputBuffer, REGULAR_PACKET_LENGTH);
            if(ret == 0)
            {
                System.out.println("No response from sensor");
                return templ;
            } else {
                if(inputBuffer[RESPONSE_CODE_LSB] != SUCCESS) {
                    System.out.println("Something goes wrong in read template operation "+Utilities.convertByteArrayToHexString(inputBuffer));
                    return templ;
                } else {
                    System.out.println("Read in buffer response " +Utilities.convertByteArrayToHexString(inputBuffer));
                    // Read only after the acknowledgment reports SUCCESS. The checksum covers the
                    // whole data packet except its last two bytes.
                    ret = fingerprintSensorSerialPort.readBytes(inputData,TEMPLATE_DATA_PACKET_LENGTH);
                    // A short packet or a checksum mismatch gives "x" too.
                    if (ret < TEMPLATE_DATA_PACKET_LENGTH || !checkCRC(inputData)){
                        System.out.println("Problem reading the template crc!");
                        return templ;
                    }
                    templ = Utilities.convertByteArrayToHexString(inputData);
                    // Each byte is two hex characters, so 20 characters drop the 10-byte header
                    // and 4 drop the 2-byte checksum. The 1020 characters become 996, which is the
                    // 498-byte template.
                    templ = templ.substring(10*2, templ.length()-4);
                    return templ;

                }
            }

        } else {
            System.out.println("port is closed");
            return templ;
        }
    }    
    
    /**
     * Performs the same three-capture loop as enrollAndStore but never touches flash slots. After
     * the merge it downloads buffer 0 into template. If the 10 rounds run out first or the merge
     * fails, template is "x" and FAIL is returned, as when the download fails.
     */
    public int enrollInBuffer()
    {
        // Reset first, so that every early return below leaves template at "x".
        template = "x";
        int fingerEnrollCount = 3;

        int watchDog = 0;
        String messageText = "Place_your_finger_first_time";
        do {
            switch (fingerEnrollCount) {
                case 2:
                    messageText = "Place_your_finger_second_time";
                    break;
                case 1:
                    messageText = "Place_your_finger_third_time";
                    break;
            }
            updateMessage(translator.translate(messageText));
            System.out.println(messageText);
            waitFingerDown(100);
            if (getImage()) {
                if (generateTemplate(3-fingerEnrollCount)) {
                    fingerEnrollCount--;
                }
                waitFingerUp();
            }
            // Merge and download happen in the round that completes the third capture. The method
            // returns from here without the final lift prompt that enrollAndStore shows.
            if (fingerEnrollCount == 0) {
                // Join the three templates
                if (!mergeTemplate()) {
                    return FAIL;
                }
                
                // read buffer 0
                template = downloadBufer((short) 0);
                // downloadBufer returns "x" on every failure path, so this comparison is what
                // separates success from failure.
                return template.equals("x") ? FAIL : SUCCESS;
            }
            watchDog++;
        } while (fingerEnrollCount > 0 && watchDog <10);
        
        // Reached only when 10 rounds pass without three successful captures.
        return FAIL;    }
    
    /**
     * When the Task runs, it posts the translated Scan prompt and returns null. It starts no
     * sensor command itself.
     */
    @Override
     protected Long call() throws Exception {
            updateMessage(translator.translate("Scan"));               
            return null;     
        }

    public void setUI(FXMLScannerController controllUI){
        this.controllUI = controllUI;
    }

    /**
     * Task.updateMessage hands the message to the JavaFX application thread. When tests is true,
     * that call is skipped so the code can run without a JavaFX toolkit. controllUI.setText hands
     * its text to the JavaFX application thread too.
     */
    @Override
    public void updateMessage(String message) {
        // The controller text is set before the Task message, and each of the two steps can be
        // skipped on its own.
        if(controllUI != null)
            controllUI.setText(message);
        if(!tests)
            super.updateMessage(message);
    }
}
