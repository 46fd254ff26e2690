package ru.renrerel.playzay;

class Utilities {
    /**
     * Function to convert milliseconds time to
     * Timer Format
     * Hours:Minutes:Seconds
     */
    String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if there
        if (hours < 10) {
            finalTimerString = "0" + hours + ":";
        } else {
            finalTimerString = hours + ":";
        }

        // Prepending 0 to minutes if it is one digit
        if (minutes < 10) {
            finalTimerString = finalTimerString + "0" + minutes + ":";
        } else {
            finalTimerString = finalTimerString + minutes + ":";
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
        finalTimerString = finalTimerString + secondsString;
        // return timer string
        return finalTimerString;
    }

    /**
     * Function to get Progress percentage
     */
    int getProgressPercentage(long currentDuration, long totalDuration) {
        Double percentage;

        // Only whole seconds are compared: 59999 of 120000 ms gives 59/120, i.e. 49. A total under
        // 1000 ms divides by zero, giving 0 for NaN or Integer.MAX_VALUE for Infinity.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     */
    int progressToTimer(int progress, int totalDuration) {
        int currentDuration;
        // Truncating to whole seconds first makes the result a multiple of 1000: progress 50 of
        // 125500 ms gives 62000.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

}
