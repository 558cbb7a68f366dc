// Local stand-in of the Places SDK for Android (com.google.android.libraries.places) for this app, not the real library.
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.util.List;

/**
 * A text field: when the user confirms the typed text (IME action or enter), it is resolved with
 * Places' Geocoder and the first address is handed to onPlaceSelected, or onError when none.
 */
public class AutocompleteSupportFragment extends Fragment {

    private EditText editText;
    private CharSequence text;
    private CharSequence hint;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editText = new EditText(inflater.getContext());
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setText(text);
        editText.setHint(hint);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                resolve(v.getText().toString());
            }
            return true;
        });
        return editText;
    }

    /** The stand-in's places always carry id, name, address and position. */
    public void setPlaceFields(List<Place.Field> placeFields) {
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (editText != null) {
            editText.setText(text);
        }
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (editText != null) {
            editText.setHint(hint);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void resolve(String query) {
        Geocoder geocoder = Places.getGeocoder();
        // From API 33 the Geocoder answers on another thread and the result is posted back to the
        // UI thread; earlier, the lookup blocks the UI thread, which the real widget never does.
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    requireActivity().runOnUiThread(() -> deliver(addresses));
                }

                @Override
                public void onError(String errorMessage) {
                    requireActivity().runOnUiThread(() -> deliver(null));
                }
            });
        } else {
            try {
                deliver(geocoder.getFromLocationName(query, 1));
            } catch (IOException e) {
                deliver(null);
            }
        }
    }

    private void deliver(List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            listener.onError(new Status(CommonStatusCodes.ERROR, "No place found"));
        } else {
            Address address = addresses.get(0);
            // The name is the locality, which may be null, not the place's own name as the real
            // widget gives it.
            listener.onPlaceSelected(Place.of(address.getLocality(), address.getAddressLine(0),
                    new LatLng(address.getLatitude(), address.getLongitude())));
        }
    }
}
