/*
 * Collects a name, email, phone and suggestion and sends them through Server.sendSuggestionAsync.
 * Sending disables the form, shows a modal spinner and registers two local broadcast receivers.
 * Whichever of the sent or error broadcasts arrives first unregisters both, hides the spinner and
 * shows a dialog. On success the form is emptied for a new entry; after an error it is re-enabled
 * with its text kept, so the user can resend. The host must be MainActivity, which the fragment
 * casts to for the title and for the new incidence menu action.
 */
package com.belrenia.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.robototextview.widget.RobotoButton;
import com.devspark.robototextview.widget.RobotoEditText;
import com.belrenia.app.R;
import com.belrenia.app.activities.MainActivity;
import com.belrenia.core.model.Server;

/**
 * Fragment para enviar sugestões
 *
 */
public class SuggestionFragment extends Fragment {

    /**
     * Progress dialog
     */
    private ProgressDialog mProgressDialog;

    /**
     * Campos de texto
     */
    private RobotoEditText mEditTextName;
    private RobotoEditText mEditTextEmail;
    private RobotoEditText mEditTextPhone;
    private RobotoEditText mEditTextSuggestion;

    /**
     * Botão para enviar
     */
    private RobotoButton mButtonSend;

    /**
     * Se a sugestão foi enviada
     */
    private BroadcastReceiver mSuggestionSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering both receivers first means a later broadcast of either action is no
            // longer handled for this send.
            unregister();
            mProgressDialog.hide();

            // Mostrar mensagem de sucesso
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.suggestion_success);
            builder.setMessage(R.string.suggestion_sent);
            builder.setPositiveButton(android.R.string.ok, (di, i) -> di.dismiss());
            builder.show();

            // Preparar para outra sugestão
            mEditTextName.setText("");
            mEditTextEmail.setText("");
            mEditTextPhone.setText("");
            mEditTextSuggestion.setText("");
            // Send stays disabled because the suggestion field is now empty; the text watcher
            // enables it again once new text is typed.
            mButtonSend.setEnabled(false);
            mEditTextName.setEnabled(true);
            mEditTextEmail.setEnabled(true);
            mEditTextPhone.setEnabled(true);
            mEditTextSuggestion.setEnabled(true);
        }
    };

    /**
     * Se ocorreu um erros ao enviar
     */
    private BroadcastReceiver mSuggestionErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregister();
            mProgressDialog.hide();

            // Mostrar mensagem de erro
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.suggestion_error);
            builder.setMessage(R.string.suggestion_send_error);
            builder.setPositiveButton(android.R.string.ok, (di, i) -> di.dismiss());
            builder.show();

            // Prepara
            mButtonSend.setEnabled(true);
            mEditTextName.setEnabled(true);
            mEditTextEmail.setEnabled(true);
            mEditTextPhone.setEnabled(true);
            mEditTextSuggestion.setEnabled(true);
        }
    };


    /**
     * @return the fragment
     */
    public static SuggestionFragment newInstance() {
        return new SuggestionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_suggestion, container, false);

        setHasOptionsMenu(true);

        mButtonSend = root.findViewById(R.id.buttonSend);
        mEditTextName = root.findViewById(R.id.editTextName);
        mEditTextEmail = root.findViewById(R.id.editTextEmail);
        mEditTextPhone = root.findViewById(R.id.editTextPhone);
        mEditTextSuggestion = root.findViewById(R.id.editTextSuggestion);

        // Not cancelable, so the user cannot close it while the send is pending; only one of the
        // receivers hides it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.incidence_suggestion_sending);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        mEditTextSuggestion.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s ) {
                // Only the suggestion field controls the send button; name, email and phone may
                // stay empty.
                mButtonSend.setEnabled(!s.toString().isEmpty());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        mButtonSend.setOnClickListener((View view) -> sendSuggestion());

        return root;
    }

    @SuppressWarnings("deprecation") // onAttach(Context) not called on pre-M devices
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Sets the title here only below Android M; onAttach(Context) below sets it on every
        // version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ((MainActivity)activity).onFragmentAttached(getString(R.string.title_section_suggestions));
        }
    }

    @Override
    public void onAttach(Context context) {
        // The hosting activity must be a MainActivity, or the cast that follows throws
        // ClassCastException.
        super.onAttach(context);
        ((MainActivity)getActivity()).onFragmentAttached(getString(R.string.title_section_suggestions));
    }

    @Override
    public void onDestroy() {
        // A send still waiting for its answer is dropped with the fragment
        unregister();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity or by other fragments, leaving only the
        // main menu.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The new incidence action makes MainActivity switch back to the types list.
        if (id == R.id.action_new_incidence) {
            ((MainActivity)getActivity()).createIncidence();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Envia a sugestão no background
     */
    private void sendSuggestion() {
        // The dialog shows before the request goes out and stays up until one of the receivers
        // hides it.
        mProgressDialog.show();

        // All four values are sent exactly as typed, including empty strings.
        Server.getInstance().sendSuggestionAsync(mEditTextName.getText().toString(),
                mEditTextEmail.getText().toString(),
                mEditTextPhone.getText().toString(),
                mEditTextSuggestion.getText().toString());

        // Prevent multiple calls
        mButtonSend.setEnabled(false);
        mEditTextName.setEnabled(false);
        mEditTextEmail.setEnabled(false);
        mEditTextPhone.setEnabled(false);
        mEditTextSuggestion.setEnabled(false);

        // Register for send broadcast
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSuggestionSentReceiver, new IntentFilter("SERVER_DID_SEND_SUGGESTION"));
        // These action strings must match the ones Server broadcasts for a sent suggestion and for
        // a failure.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSuggestionErrorReceiver, new IntentFilter("SERVER_SUGGESTION_ERROR"));

    }

    /**
     * Da unregister dos listeners
     */
    private void unregister() {
        // LocalBroadcastManager does nothing for a receiver that is not registered, so this can
        // run from onDestroy even when no suggestion was sent.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSuggestionSentReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSuggestionErrorReceiver);
    }
}
