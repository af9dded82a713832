/*
 * Holds one push's text, content id and incidence number as public fields; any of them is null
 * when the payload lacks that key.
 */
package com.belrenia.app.fcm;

/**
 * Modela os dados de um push
 *
 */
public class PushData {

    public String message;
    public String contentId;
    public String incidenceNumber;

    public PushData(String message, String contentId, String incidenceNumber) {
        this.message = message;
        this.contentId = contentId;
        this.incidenceNumber = incidenceNumber;
    }
}
