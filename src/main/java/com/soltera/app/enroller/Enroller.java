package com.soltera.app.enroller;

public class Enroller {

    private static final String TAG = Enroller.class.getSimpleName();
    private static final int FINGERPRINT_SENSOR_POLL_DELAY = 30;
    private static final int IDLE_DELAY = 500;
    private static AFM31_SensorController sensor;

    public static void main(String[] args) {

        sensor = AFM31_SensorController.getInstance();

        sensor.listPorts();
        sensor.discoverFingerprintSensor();

        sensor.tests = true;

        if (sensor.isSensorPortOpened()) {
            System.out.println("Put you finger on sensor");
            int tries = 100;
            // The tries check comes first, so no poll is made once tries reaches zero and a finger
            // seen on the last poll leaves tries above zero.
            while (tries > 0 && !sensor.detectFinger()) {
                tries--;
            }
            if (tries > 0) {
                sensor.enrollInBuffer();
                String templateAsString = sensor.downloadBufer((short) 0);
                System.out.println("Generated template " + templateAsString);

            } else {
                System.out.println("Timeout reached");
            }
            // The port is closed on both the template and the timeout paths.
            sensor.closePort();

        } else {
            System.out.println("Sensor port closed!");
        }
    }

}
