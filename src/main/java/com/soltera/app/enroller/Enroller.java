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
            // detectFinger is evaluated before the tries check, so the sensor is polled on every
            // pass until a finger is seen or tries reaches zero.
            while (!sensor.detectFinger() && tries > 0) {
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
