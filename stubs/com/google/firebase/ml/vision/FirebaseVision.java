// Stand-in for Firebase ML's FirebaseVision, because Firebase ML needs Google Play services and
// Google's servers: the on-device and the cloud recognizer are the same tesseract-backed one.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

public class FirebaseVision {
    private static final FirebaseVision instance = new FirebaseVision();
    private final FirebaseVisionTextRecognizer recognizer = new FirebaseVisionTextRecognizer();

    public static FirebaseVision getInstance() {
        return instance;
    }

    public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
        return recognizer;
    }

    public FirebaseVisionTextRecognizer getCloudTextRecognizer() {
        return recognizer;
    }
}
