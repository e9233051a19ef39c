// Stand-in for Firebase ML's FirebaseVisionText (Firebase ML needs Google Play services): the text
// that tesseract read.
package com.google.firebase.ml.vision.text;

public class FirebaseVisionText {
    private final String text;

    FirebaseVisionText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
