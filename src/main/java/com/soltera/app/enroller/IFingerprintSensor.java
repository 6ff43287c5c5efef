/*
 * Sensor operations: LED, finger detection, enrollment steps and template readout.
 */
package com.soltera.app.enroller;

public interface IFingerprintSensor {

  void turnSensorLedOn();

  boolean detectFinger();

  int enrollAndStore();

  String getEnrollData();
  
  int enrollFirst();

  int enrollSecond();

  int enrollThird();
}
