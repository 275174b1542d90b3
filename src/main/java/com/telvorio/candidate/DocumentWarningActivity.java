/*
 * Shows a document warning before an interview and lets the candidate continue to WELCOME or
 * leave. Leaving clears the interview and its downloaded flag from the shared state and goes to
 * GETTING_STARTED. The two buttons send their action strings through transitionToNextState, and
 * getNextState turns those strings into states.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.generic.R;

public class DocumentWarningActivity extends BaseActivity implements View.OnClickListener
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // A failed onValidateActivity still runs super.onCreate but returns before any layout or
        // listener is set.
        if( !onValidateActivity() )
        {
            super.onCreate(savedInstanceState);
            return;
        }
        else
        {
            super.onCreate(savedInstanceState);
        }

        setContentView(R.layout.document_warning);

        TextView title = (TextView)findViewById(R.id.banner_name);
        title.setText(com.telvorio.api.R.string.document_warning_title);

        findViewById(R.id.btnExitInterview).setOnClickListener(this);
        findViewById(R.id.btnContinue).setOnClickListener(this);
    }

    @Override
    protected StateMachineActivity.State getNextState( String action )
    {
        // Only "continue" moves on; every other action, including the "back" sent by the exit
        // button, drops the interview so another one can be started.
        if( action.equals("continue") )
        {
            return StateMachineActivity.State.WELCOME;
        }
        else
        {
            // reset state for another interview
            getState().setInterview(null);
            getState().setInterviewIsDownloaded(false);
            return StateMachineActivity.State.GETTING_STARTED;
        }
    }

    @Override
    protected StateMachineActivity.State getStateId()
    {
        return StateMachineActivity.State.DOCUMENT_WARNING;
    }

    @Override
    public void onClick( View view )
    {
        // Clicks on views other than the two buttons are ignored.
        switch( view.getId() )
        {
            case R.id.btnContinue:
                transitionToNextState("continue");
                break;
            case R.id.btnExitInterview:
                transitionToNextState("back");
                break;
            default:
                break;
        }
    }
}
