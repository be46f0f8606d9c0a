/*
 * Carries the signed-in user's profile between activities: LoginActivity fills one from the server
 * reply and passes it as the "DatosPerfil" extra, and PerfilActivity reads it back. Android
 * rebuilds it through CREATOR and the private Parcel constructor, which must read fields in the
 * same order that writeToParcel writes them.
 */
package mx.com.melmenia.monitordetaxis;

import android.os.Parcel;
import android.os.Parcelable;

class PerfilParcelable implements Parcelable
{
    public static final Creator<PerfilParcelable> CREATOR = new Creator<PerfilParcelable>()
    {
        @Override
        public PerfilParcelable createFromParcel(Parcel source)
        {
            return new PerfilParcelable(source);
        }

        @Override
        public PerfilParcelable[] newArray(int size)
        {
            return new PerfilParcelable[size];
        }
    };

    /**
     * Process-wide holder for the current profile; PerfilActivity clears it to null on sign-out.
     */
    static PerfilParcelable perfilParcelable;

    String token = "";
    String id = "";
    String uid = "";
    String nombre = "";
    String apellido = "";
    /**
     * One-element array because readBooleanArray fills an existing array and fails if its length
     * differs from the written one.
     */
    boolean[] activo = new boolean[]{false};
    UserType userType;

    PerfilParcelable()
    {
        // Stays TAXISTA when the server reply has no "tipo" or a value outside 0–3.
        userType = UserType.TAXISTA;
    }

    private PerfilParcelable(Parcel parcel)
    {
        token = parcel.readString();
        id = parcel.readString();
        uid = parcel.readString();
        nombre = parcel.readString();
        apellido = parcel.readString();
        //Leer el booleano
        parcel.readBooleanArray(activo);
        //Leer el tipo de usuario
        userType = (UserType) parcel.readSerializable();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Keep this order in step with the reads in the Parcel constructor.
        dest.writeString(token);
        dest.writeString(id);
        dest.writeString(uid);
        dest.writeString(nombre);
        dest.writeString(apellido);
        //Escribir el booleano
        dest.writeBooleanArray(activo);
        //Escribir el tipo de usuario
        dest.writeSerializable(userType);
    }

    static void setPerfilParcelable(PerfilParcelable parcelable)
    {
        perfilParcelable = parcelable;
    }

    static PerfilParcelable getPerfilParcelable()
    {
        return perfilParcelable;
    }
}
