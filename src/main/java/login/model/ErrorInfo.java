/*
 * Holds one tip's message plus a text and an int action for each of two buttons, and flattens them
 * into a Parcel and back so the tip can be passed between Android components.
 */
package login.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A login tip: its message and the two buttons, each with its text and LoginTipDialogFragment
 * action.
 */
public class ErrorInfo implements Parcelable {
    public String message;
    public String negativeText;
    public int negativeAction;
    public String positiveText;
    public int positiveAction;

    public ErrorInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields go out in exactly the order createFromParcel reads them back. Changing only one
        // of the two orders would shift strings and ints into the wrong fields.
        out.writeString(message);
        out.writeString(negativeText);
        out.writeInt(negativeAction);
        out.writeString(positiveText);
        out.writeInt(positiveAction);
    }

    public static final Creator<ErrorInfo> CREATOR = new Creator<ErrorInfo>() {
        @Override
        public ErrorInfo createFromParcel(Parcel in) {
            ErrorInfo info = new ErrorInfo();
            info.message = in.readString();
            info.negativeText = in.readString();
            info.negativeAction = in.readInt();
            info.positiveText = in.readString();
            info.positiveAction = in.readInt();
            return info;
        }

        @Override
        public ErrorInfo[] newArray(int size) {
            return new ErrorInfo[size];
        }
    };
}
