/*
 * Asks one device over MQTT for its user count and shows the answer in a JavaFX label.
 * getCountInDevice opens a broker connection, registers this object as the callback, subscribes to
 * the users topic and publishes a request on the topic named by the device's MAC. messageArrived
 * then writes the reported count into the label, and disconnect must be called afterwards to
 * unsubscribe and close the connection.
 */
package com.soltera.app.desktop;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Label;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class CountUsersInDevice implements MqttCallback {
            private MQTTConnection broker;
            private Label counter;
            private String mac;

            public void getCountInDevice(String mac, Label cnt) {
                broker = new MQTTConnection(Globals.MQTT_SECURE_BROKER, Globals.MQTT_SECURE_PORT,
                        Globals.MQTT_CA_FILE, Globals.MQTT_CCRT_FILE, Globals.MQTT_CKEY_FILE,
                        "UserCounter");
                broker.connectBroker();
                broker.setCallback(this);
                broker.subscription("users", 0);
                counter = cnt;
                this.mac = mac;
                try {
                    // Published with QoS 0 and the retained flag set, so the broker also keeps
                    // this request for later subscribers to the mac topic.
                    broker.getClient().publish(mac, "get_users".getBytes(), 0, true);
                } catch (MqttException ex) {
                    Logger.getLogger(CountUsersInDevice.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }

            @Override
            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {

                String message = mqttMessage.toString();
                System.out.println("Message arrived:" + message);
                // The device answers "<mac>/<count>"; answers of other devices are not for this label.
                String[] parts = message.split("/");
                if (parts.length > 1 && parts[0].equals(mac)) {
                    // Paho calls messageArrived on its own thread and JavaFX labels may only be
                    // changed on the FX application thread; a payload "X/7" with X equal to mac
                    // sets the text to 7.
                    Platform.runLater(() -> counter.setText(parts[1]));
                }
            }

            /**
             * Uses the broker created by getCountInDevice; calling this first throws
             * NullPointerException.
             */
            void disconnect() {
                broker.unsubscribe("users");
                broker.diconnect();
            }
        }
