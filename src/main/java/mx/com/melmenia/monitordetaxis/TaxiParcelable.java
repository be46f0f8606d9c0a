/*
 * Carries a taxi's identity, contact, vehicle, speed, time, position and state between Android
 * components through a Parcel. The no-argument constructor fills empty strings and fixed default
 * coordinates, while CREATOR rebuilds a copy by reading the fields in exactly the order
 * writeToParcel writes them.
 */
package mx.com.melmenia.monitordetaxis;

import android.os.Parcel;
import android.os.Parcelable;

class TaxiParcelable implements Parcelable {
    String id;
    String nombre;
    String telefono;
    String tipo;

    double latitud;
    double longitud;

    String placas;
    String seguro;
    String concesionario;

    String vel;
    String hora;

    TaxiState taxiState;

    TaxiParcelable() {
        id = "";
        nombre = "";
        telefono = "";
        tipo = "";

        placas = "";
        seguro = "";
        concesionario = "";

        vel = "";
        hora = "";

        // Fixed starting coordinates, kept until a caller assigns a real position.
        latitud = 29.082139;
        longitud = -110.988806;

        taxiState = TaxiState.ACTIVADO;
    }

    /**
     * Reads the strings, then the two doubles, then the state; any change to the order in
     * writeToParcel must be mirrored here, or fields get swapped.
     */
    private TaxiParcelable(Parcel parcel) {
        id = parcel.readString();
        nombre = parcel.readString();
        telefono = parcel.readString();
        tipo = parcel.readString();

        placas = parcel.readString();
        seguro = parcel.readString();
        concesionario = parcel.readString();

        vel = parcel.readString();
        hora = parcel.readString();

        latitud = parcel.readDouble();
        longitud = parcel.readDouble();

        // readSerializable returns a plain Serializable, so the cast restores the enum value.
        taxiState = (TaxiState) parcel.readSerializable();
    }

    public static final Creator<TaxiParcelable> CREATOR = new Creator<TaxiParcelable>() {
        @Override
        public TaxiParcelable createFromParcel(Parcel parcel) {
            return new TaxiParcelable(parcel);
        }

        @Override
        public TaxiParcelable[] newArray(int size) {
            return new TaxiParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(nombre);
        parcel.writeString(telefono);
        parcel.writeString(tipo);

        parcel.writeString(placas);
        parcel.writeString(seguro);
        parcel.writeString(concesionario);

        parcel.writeString(vel);
        parcel.writeString(hora);

        parcel.writeDouble(latitud);
        parcel.writeDouble(longitud);

        parcel.writeSerializable(taxiState);
    }
}
