/*
 * Drives a fingerprint sensor over a serial port as a singleton JavaFX Task, sending fixed hex
 * request packets and parsing fixed-length replies. discoverFingerprintSensor must succeed first:
 * it probes every port with a test command and keeps the first one whose reply checksum matches,
 * reopening it with the long enrollment read timeout. startEnrollProcess then cancels any pending
 * command, runs enrollAndStore, which loops over progress replies, and on success runs
 * getEnrollData, which reads the template packet. Results are kept in the template and code
 * fields, and all status text goes through updateMessage to the Task message and, when set, to the
 * UI controller.
 */
package com.soltera.app.enroller;

import com.soltera.app.desktop.FXMLScannerController;
import com.soltera.app.desktop.LangTranslator;
import com.fazecast.jSerialComm.SerialPort;

import java.util.HashMap;

import javafx.concurrent.Task;

public class FingerprintSensorSerialController extends Task<Long> implements IFingerprintSensor {

    private final static String TAG = FingerprintSensorSerialController.class.getSimpleName();
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static FingerprintSensorSerialController serialControllerInstance;

    /**
     * Set through setUI; when it is not null, updateMessage also writes each status text to it.
     */
    public FXMLScannerController controllUI;
    /**
     * Port kept by discoverFingerprintSensor. Every command method writes to it without a null
     * check, so discovery has to succeed before any of them is called.
     */
    private SerialPort fingerprintSensorSerialPort;

    private static final int UART_BAUD_RATE = 115200;
    /**
     * Pause in milliseconds that turnSensorLedOn takes before and after its exchange.
     */
    private static final int UART_TRANSFER_DELAY = 30;
    //milliseconds to wait for an answer from the sensor during enrollment
    private static final int UART_ENROLL_READ_TIMEOUT = 7000;
    /**
     * Timeouts used only while probing ports, so a silent port gives a short read after about one
     * second instead of blocking.
     */
    private static final int UART_GENERIC_READ_TIMEOUT = 1000;
    private static final int UART_GENERIC_WRITE_TIMEOUT = 1000;

    /**
     * Message numbers for the loop in getEnrollData, which counts from 1.
     */
    private static final int FIRST_RESPONSE = 1;
    private static final int SECOND_RESPONSE = 2;

    /**
     * Byte offset where template data starts in the template reply; the header bytes before it are
     * dropped.
     */
    private static final int TEMPLATE_START_INDEX = 8;

    /**
     * Byte offsets inside a 24-byte reply. The checksum is little-endian across bytes 22 and 23:
     * for example, 0x1C at 22 and 0x01 at 23 give 0x011C, which is 284.
     */
    private static final int RESPONSE_CODE_LSB_INDEX = 6;
    private static final int RESPONSE_DATA_LSB_INDEX = 8;
    private static final int CHECKSUM_LSB_INDEX = 22;
    private static final int CHECKSUM_MSB_INDEX = 23;
    /**
     * Whole 16-bit reply checksums that the code treats as the success reply of the test, enroll
     * and cancel commands.
     */
    private static final int CHECKSUM_TEST_CONNECTION_SUCCESS = 340;
    private static final int CHECKSUM_ENROLL_SUCCESS = 284;
    private static final int CHECKSUM_CANCEL_SUCCESS = 308;

    /**
     * Values read from the data byte. The sweep and release values arrive with a zero code byte
     * while enrollment is in progress; the error values are checked against the data byte too.
     */
    private static final int CODE_FIRST_SWEEP = 0xF1;
    private static final int CODE_SECOND_SWEEP = 0xF2;
    private static final int CODE_THIRD_SWEEP = 0xF3;
    private static final int CODE_RELEASE_FINGER = 0xF4;
    private static final int CODE_SUCCESS = 0x00;
    private static final int CODE_BAD_PACKET = 0x20;
    private static final int CODE_BAD_IMAGE_QUALITY = 0x21;
    private static final int CODE_NO_FINGER_DETECTED = 0x23;
    private static final int CODE_TEMPLATE_FAILED = 0x30;
    private static final int CODE_INTERNAL_ERROR = 0x50;
    private static final int CODE_MEMORY_ERROR = 0x51;
    private static final int CODE_FIRMWARE_ERROR = 0x52;

    private static final int ENROLL_STORE_RESPONSE_COUNT = 17;
    /**
     * getEnrollData reads this many replies: a 24-byte status reply, then the template reply.
     */
    private static final int ENROLL_GET_RESPONSE_COUNT = 2;
    private static final int CANCEL_RESPONSE_COUNT = 2;

    /**
     * Hex characters cut from the end of the template string, that is, the 2 checksum bytes.
     */
    private static final int CHECKSUM_LENGTH = 4;
    private static final int REGULAR_PACKET_LENGTH = 24;
    /**
     * Template reply size in bytes, which becomes 1016 hex characters.
     */
    private static final int TEMPLATE_PACKET_LENGTH = 508;

    /**
     * Data-byte values that detectFinger maps to true and false.
     */
    private static final int FINGER = 1;
    private static final int NO_FINGER = 0;
    
    /**
     * Request packets written as hex strings and sent as they are after conversion to bytes.
     */
    private static final String COMMAND_TEST_CONNECTION = "55AA50010000000000000000000000000000000000005001";
    private static final String COMMAND_SENSOR_LED_ON = "55AA24010200010000000000000000000000000000002701";
    private static final String COMMAND_DETECT_FINGER = "55AA13010000000000000000000000000000000000001301";
    private static final String COMMAND_ENROLL_AND_STORE = "55AA18010000000000000000000000000000000000001801";
    private static final String COMMAND_GET_ENROLL_DATA = "55AA19010000000000000000000000000000000000001901";
    private static final String COMMAND_SET_FINGER_TIMEOUT = "55AA0E010200070000000000000000000000000000001701";
    private static final String COMMAND_CANCEL = "55AA30010000000000000000000000000000000000003001";

    private static final String MESSAGE_BAD_PACKET = "Времето за изчакване изтече";
    private static final String MESSAGE_BAD_IMAGE_QUALITY = "Лошо качество на отпечатъка";
    private static final String MESSAGE_NO_FINGER_DETECTED = "Времето за изчакване изтече";
    private static final String MESSAGE_TEMPLATE_FAILED = "Неуспешно сканиране";
    private static final String MESSAGE_INTERNAL_ERROR = "Вътрешна грешка";
    private static final String MESSAGE_MEMORY_ERROR = "Грешка в паметта";
    private static final String MESSAGE_FIRMWARE_ERROR = "Повреда в сензара";
    /**
     * Maps error data codes to fixed messages; startEnrollProcess looks up its final result code
     * here.
     */
    private final HashMap<Integer, String> errorCodeMessages = new HashMap<>();

    /**
     * Hex template from the last successful getEnrollData; reset to null at the start of each
     * getEnrollData call.
     */
    private String template;
    /**
     * 255 (0xff) marks no completed enrollment. startEnrollProcess resets it to 0xff and sets 0 on
     * success, and enrollAndStore stores the sensor's nonzero code byte on its error path.
     */
    private int code = 255;
    /**
     * Static and reassigned by every getInstance call.
     */
    private static LangTranslator translator;

    /**
     * Private so that getInstance is the only way to get an instance; fills the error message map
     * once.
     */
    private FingerprintSensorSerialController() {
        errorCodeMessages.put(CODE_BAD_PACKET, MESSAGE_BAD_PACKET);
        errorCodeMessages.put(CODE_BAD_IMAGE_QUALITY, MESSAGE_BAD_IMAGE_QUALITY);
        errorCodeMessages.put(CODE_NO_FINGER_DETECTED, MESSAGE_NO_FINGER_DETECTED);
        errorCodeMessages.put(CODE_TEMPLATE_FAILED, MESSAGE_TEMPLATE_FAILED);
        errorCodeMessages.put(CODE_INTERNAL_ERROR, MESSAGE_INTERNAL_ERROR);
        errorCodeMessages.put(CODE_MEMORY_ERROR, MESSAGE_MEMORY_ERROR);
        errorCodeMessages.put(CODE_FIRMWARE_ERROR, MESSAGE_FIRMWARE_ERROR);
    }

    /**
     * Synchronized so concurrent first calls share one instance. The translator is refreshed on
     * every call, before the null check.
     */
    public static synchronized FingerprintSensorSerialController getInstance() {
        FingerprintSensorSerialController.translator = LangTranslator.getInstance();
        if (serialControllerInstance == null) {
            serialControllerInstance = new FingerprintSensorSerialController();
        }
        return serialControllerInstance;
    }

    public String getTemplate() {
        return template;
    }

    public int getCode() {
        return code;
    }

    public boolean discoverFingerprintSensor() {
        // A port kept from an earlier discovery is closed so probing starts over.
        if (fingerprintSensorSerialPort != null) fingerprintSensorSerialPort.closePort();
        boolean isSensorPortOpened = false;
        SerialPort comPorts[] = SerialPort.getCommPorts();

        for (SerialPort comPort : comPorts) {
            System.out.println("Port " + comPort);
            updateMessage("Checking Port " + comPort);

            // Each port gets the same rate and blocking timeouts before it is opened; ports that
            // fail to open are skipped.
            comPort.setBaudRate(UART_BAUD_RATE);
            comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING,
             UART_GENERIC_READ_TIMEOUT,
             UART_GENERIC_WRITE_TIMEOUT);
            comPort.openPort();
            if (comPort.isOpen()) {

                byte[] outBuffer = Utilities.convertHexStringToByteArray(COMMAND_TEST_CONNECTION);
                comPort.writeBytes(outBuffer, outBuffer.length);

                byte[] inBuffer = new byte[REGULAR_PACKET_LENGTH];
                int readCount = comPort.readBytes(inBuffer, REGULAR_PACKET_LENGTH);
                // The probe handle is closed whatever the reply; a matching port is reopened below
                // through a new handle.
                comPort.closePort();

                // Only a full 24-byte reply is considered, and only its checksum is compared.
                if (readCount == REGULAR_PACKET_LENGTH) {
                    int checksum = (inBuffer[CHECKSUM_MSB_INDEX] & 0xFF) << 8;
                    checksum = checksum | (inBuffer[CHECKSUM_LSB_INDEX] & 0xFF);

                    if (checksum == CHECKSUM_TEST_CONNECTION_SUCCESS) {
                        System.out.println("Fingerprint sensor found on " + comPort.getDescriptivePortName());
                        updateMessage("Fingerprint sensor found on " + comPort.getDescriptivePortName());
                        isSensorPortOpened = true;

                        // Reopened with the 7000 ms read timeout so the enrollment reads can wait
                        // for a finger.
                        fingerprintSensorSerialPort = SerialPort.getCommPort(comPort.getSystemPortName());
                        fingerprintSensorSerialPort.setBaudRate(UART_BAUD_RATE);
                        fingerprintSensorSerialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING,
                         UART_ENROLL_READ_TIMEOUT,
                         UART_GENERIC_WRITE_TIMEOUT);
                        fingerprintSensorSerialPort.openPort();
                        // The first matching port wins. With no ports or no match the method
                        // returns false and the port field keeps its old port, now closed.
                        break;

                    }
                }
            }
        }

        return isSensorPortOpened;
    }

    /**
     * True only when discovery left an open port.
     */
    public boolean isSensorPortOpened() {
        if (fingerprintSensorSerialPort != null) {
            return fingerprintSensorSerialPort.isOpen();
        }
        return false;
    }

    @Override
    public void turnSensorLedOn() {
        try {
            Thread.sleep(UART_TRANSFER_DELAY);
            byte[] outBuffer = Utilities.convertHexStringToByteArray(COMMAND_SENSOR_LED_ON);
            fingerprintSensorSerialPort.writeBytes(outBuffer, outBuffer.length);
            byte[] inBuffer = new byte[REGULAR_PACKET_LENGTH];
            int readCount = fingerprintSensorSerialPort.readBytes(inBuffer, REGULAR_PACKET_LENGTH);
            if (readCount < REGULAR_PACKET_LENGTH) {
                cancelCommand();
                System.out.println("Turn sensor led on failed");
                updateMessage("Turn sensor led on failed");
            }
            Thread.sleep(UART_TRANSFER_DELAY);
        } catch (Exception ex) {
            LogController.getInstance().log(TAG, ex);
        }
    }

    @Override
    public boolean detectFinger() {
        try {
            byte[] outBuffer = Utilities.convertHexStringToByteArray(COMMAND_DETECT_FINGER);
            fingerprintSensorSerialPort.writeBytes(outBuffer, outBuffer.length);
            byte[] inBuffer = new byte[REGULAR_PACKET_LENGTH];
            int readCount = fingerprintSensorSerialPort.readBytes(inBuffer, REGULAR_PACKET_LENGTH);

            // The pending command is cancelled before failure is reported, so the next poll starts
            // clean.
            if (readCount < REGULAR_PACKET_LENGTH) {
                cancelCommand();
                System.out.println("Detect finger failed");
                updateMessage(translator.translate("Scan_failed"));
                return false;
            } else if (inBuffer[RESPONSE_DATA_LSB_INDEX] == FINGER) {
                return true;
            } else if (inBuffer[RESPONSE_DATA_LSB_INDEX] == NO_FINGER) 
            {
                return false;
            }
        } catch (Exception ex) {
            LogController.getInstance().log(TAG, ex);
            return false;

        }
        return false;
    }


    /**
     * Returns the template hex on success and an empty string otherwise. On success the code field
     * becomes 0; on failure the message comes from the error map, keyed by the enrollAndStore
     * result.
     */
    public String startEnrollProcess() {
        code = 0xff;
        // Cancels whatever the sensor is still running before enrollment starts.
        cancelCommand();

        System.out.println(translator.translate("Scan"));
        updateMessage(translator.translate("Scan"));
        int response = enrollAndStore();
        if (response == CODE_SUCCESS) {
            String temp = getEnrollData();
            if (temp != null) {
                System.out.println("temp: " + temp);
                code = 0;
                return temp;
            }

        }
        // Reached when enrollAndStore fails or getEnrollData returns null. code stays 0xff unless
        // enrollAndStore stored the sensor's code byte.
        updateMessage(errorCodeMessages.get(response));
        return "";
    }

    @Override
    public int enrollAndStore() {
        // Local copy of the reply code byte that hides the field; this.code is written explicitly
        // below.
        int code = 0;
        int data = 0;
        try {
            byte[] outBuffer = Utilities.convertHexStringToByteArray(COMMAND_ENROLL_AND_STORE);
            fingerprintSensorSerialPort.writeBytes(outBuffer, outBuffer.length);

            int checksum;
            // Runs until a reply's checksum equals CHECKSUM_ENROLL_SUCCESS or a branch returns
            // earlier.
            do {
                byte[] inBuffer = new byte[REGULAR_PACKET_LENGTH];
                int readCount = fingerprintSensorSerialPort.readBytes(inBuffer, REGULAR_PACKET_LENGTH);
                code = (inBuffer[RESPONSE_CODE_LSB_INDEX] & 0xFF);
                data = (inBuffer[RESPONSE_DATA_LSB_INDEX] & 0xFF);

                checksum = (inBuffer[CHECKSUM_MSB_INDEX] & 0xFF) << 8;
                checksum = checksum | (inBuffer[CHECKSUM_LSB_INDEX] & 0xFF);

                // With the 7000 ms timeout, a short read means no reply arrived in time. The
                // sensor is cancelled and the method waits a second before returning.
                if (readCount < REGULAR_PACKET_LENGTH) {
                    System.out.println("Time out");
                    updateMessage(translator.translate("Timeout"));
                    cancelCommand();
                    Thread.sleep(1000);
                    return CODE_BAD_PACKET;
                }
                System.out.println("data: " + data);

                // A nonzero code byte means the data byte holds an error. Bad image quality only
                // reports and keeps reading; template failure and any other value return the data
                // byte.
                if (code != 0) {
                    if (data == CODE_TEMPLATE_FAILED) {

                        updateMessage(translator.translate("Occured_error"));
                        Thread.sleep(1000);
                        System.out.println("Template failed-");
                        System.out.println(" m: " + serialControllerInstance.getMessage());
                        return data;
                    }
                    if (data == CODE_BAD_IMAGE_QUALITY) {
                        System.out.println("Bad finger");
                        updateMessage(translator.translate("Bad_figerprint_quality"));

                    } else {
                        System.out.println("Bad " + code);
                        // Stores the sensor's code byte so getCode reports it after a failed run.
                        this.code = code;
                        updateMessage(translator.translate("Timeout"));
                        Thread.sleep(1000);
                        return data;
                    }
                } else {
                    // With a zero code byte, the sweep and release values report progress and keep
                    // looping. Success and bad packet return at once; the remaining error values
                    // report and keep reading.
                    switch (data) {
                        case CODE_FIRST_SWEEP:
                            System.out.println("Place_your_finger_first_time");
                            updateMessage(translator.translate("Place_your_finger_first_time"));
                            break;
                        case CODE_SECOND_SWEEP:
                            System.out.println("Place_your_finger_second_time");
                            updateMessage(translator.translate("Place_your_finger_second_time"));
                            break;
                        case CODE_THIRD_SWEEP:
                            System.out.println("Place_your_finger_third_time");
                            updateMessage(translator.translate("Place_your_finger_third_time"));
                            break;
                        case CODE_RELEASE_FINGER:
                            System.out.println("Lift_your_finger");
                            updateMessage(translator.translate("Lift_your_finger"));
                            break;
                        case CODE_SUCCESS:
                            System.out.println("Success");
                            updateMessage(translator.translate("Fingerprint_template_created"));
                            return CODE_SUCCESS;
                        case CODE_BAD_PACKET:
                            System.out.println("Bad packet");
                            updateMessage(errorCodeMessages.get(CODE_BAD_PACKET));
                            return CODE_BAD_PACKET;
                        case CODE_BAD_IMAGE_QUALITY:
                            System.out.println("Bad image quality");
                            updateMessage(errorCodeMessages.get(CODE_BAD_IMAGE_QUALITY));
                            break;
                        case CODE_NO_FINGER_DETECTED:
                            System.out.println("No finger detected");
                            updateMessage(errorCodeMessages.get(CODE_NO_FINGER_DETECTED));
                            break;
                        case CODE_TEMPLATE_FAILED:
                            System.out.println("Creation template failed");
                            updateMessage(translator.translate("Template_error_creation"));
                            break;
                        case CODE_INTERNAL_ERROR:
                            System.out.println("Internal error");
                            updateMessage(translator.translate("Internal_error"));
                            break;
                        case CODE_MEMORY_ERROR:
                            System.out.println("Memory error");
                            updateMessage(translator.translate("Memory_error"));
                            break;
                        case CODE_FIRMWARE_ERROR:
                            System.out.println("Firmware error");
                            updateMessage(translator.translate("Occured_error"));
                            break;
                        default:
                            System.out.println("Unknown error: " + data);
                            updateMessage(translator.translate("Unknown_error"));
                    }
                }
            } while (checksum != CHECKSUM_ENROLL_SUCCESS);
        } catch (Exception ex) {
            // An exception ends the loop and counts as an internal error, never as success.
            System.out.println("ex:" + ex);
            return CODE_INTERNAL_ERROR;
        }
        System.out.println("d: " + code);
        // Reached only when a reply's checksum matched before any return; gives the code byte of
        // that reply.
        return code;
    }

    @Override
    public String getEnrollData() {
        try {
            byte[] outBuffer = Utilities.convertHexStringToByteArray(COMMAND_GET_ENROLL_DATA);
            fingerprintSensorSerialPort.writeBytes(outBuffer, outBuffer.length);
            int code;

            template = null;

            for (int messageNumber = 1; messageNumber <= ENROLL_GET_RESPONSE_COUNT; messageNumber++) {
                if (messageNumber == FIRST_RESPONSE) {
                    byte[] inBuffer = new byte[REGULAR_PACKET_LENGTH];
                    int readCount = fingerprintSensorSerialPort.readBytes(inBuffer, REGULAR_PACKET_LENGTH);
                    if (readCount < REGULAR_PACKET_LENGTH) {
                        cancelCommand();
                        System.out.println("Get enroll data failed");
                        updateMessage(translator.translate("Data_failure"));
                        return null;
                    }
                    code = inBuffer[RESPONSE_CODE_LSB_INDEX] & 0xFF;
                    if (code != 0) {
                        System.out.println("Get enroll data failed");
                        updateMessage(translator.translate("Data_failure"));
                        return null;
                    }
                    continue;

                }
                if (messageNumber == SECOND_RESPONSE) {
                    byte[] inBuffer = new byte[TEMPLATE_PACKET_LENGTH];
                    int readCount = fingerprintSensorSerialPort.readBytes(inBuffer, TEMPLATE_PACKET_LENGTH);
                    // A short template read returns null without cancelling, and template stays
                    // null.
                    if (readCount < TEMPLATE_PACKET_LENGTH) {
                        return null;
                    }
                    // 508 bytes become 1016 hex characters; substring(16, 1012) keeps 996
                    // characters, that is, bytes 8 to 505.
                    String templateWithChecksum = Utilities.convertByteArrayToHexString(inBuffer);
                    // skip the 8-byte header and drop the trailing checksum
                    template = templateWithChecksum.substring(TEMPLATE_START_INDEX * 2, TEMPLATE_PACKET_LENGTH * 2 - CHECKSUM_LENGTH);
                    return template;
                }
            }

        } catch (Exception ex) {
            LogController.getInstance().log(TAG, ex);
            return null;
        }
        return null;
    }

    /**
     * Sends the timeout request, cancelling and reporting on a short read; a full reply is not
     * checked. It has no try block, so exceptions reach the caller.
     */
    public void setFingerTimeout() {
        byte[] outBuffer = Utilities.convertHexStringToByteArray(COMMAND_SET_FINGER_TIMEOUT);
        fingerprintSensorSerialPort.writeBytes(outBuffer, outBuffer.length);
        byte[] inBuffer = new byte[REGULAR_PACKET_LENGTH];

        int readCount = fingerprintSensorSerialPort.readBytes(inBuffer, REGULAR_PACKET_LENGTH);
        if (readCount < REGULAR_PACKET_LENGTH) {
            cancelCommand();
            System.out.println("Set finger timeout failed");
            updateMessage(translator.translate("Data_failure"));
        }
    }

    /**
     * Sends cancel, then reads replies until one has the cancel-success checksum. Each short read
     * counts, and the 21st returns; full replies with other checksums are not counted. Exceptions
     * are logged.
     */
    private void cancelCommand() {
        int responseFailCounter = 0;
        try {
            byte[] outBuffer = Utilities.convertHexStringToByteArray(COMMAND_CANCEL);
            fingerprintSensorSerialPort.writeBytes(outBuffer, outBuffer.length);

            int checksum;
            do {
                byte[] inBuffer = new byte[REGULAR_PACKET_LENGTH];
                int readCount = fingerprintSensorSerialPort.readBytes(inBuffer, REGULAR_PACKET_LENGTH);
                checksum = (inBuffer[CHECKSUM_MSB_INDEX] & 0xFF) << 8;
                checksum = checksum | (inBuffer[CHECKSUM_LSB_INDEX] & 0xFF);

                if (readCount < REGULAR_PACKET_LENGTH) {
                    responseFailCounter++;
                    System.out.println("Cancel failed");
                    if (responseFailCounter > 20) {
                        return;
                    }
                }
            } while (checksum != CHECKSUM_CANCEL_SUCCESS);

        }  catch (Exception ex) {
            LogController.getInstance().log(TAG, ex);
        }
    }

    @Override
    protected Long call() throws Exception {
        updateMessage(translator.translate("Scan"));
        return null;
    }

    @Override
    public int enrollFirst() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int enrollSecond() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int enrollThird() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Links a UI controller that will receive every later updateMessage text.
     */
    public void setUI(FXMLScannerController controllUI) {
        this.controllUI = controllUI;
    }

    @Override
    public void updateMessage(String msg) {
        if (controllUI != null) {
            controllUI.setText(msg);
        }
        super.updateMessage(msg);
    }
}
