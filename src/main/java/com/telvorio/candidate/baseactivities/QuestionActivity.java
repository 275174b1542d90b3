/*
 * Base activity for interview question screens, all working on the current question from
 * getState(). initDocument sets up the document link, the thumbnail slot and the sliding panel,
 * then hands off to DocumentViewerFragment, which calls back through onThumbnailDetermined and
 * onCloseRequest. answerQuestion stores a response, uploads it when no later attempt will replace
 * it, and moves on through getNextState, which maps action strings to the next state. Subclasses
 * supply the permissions, the grant callback and the document click handling.
 */
package com.telvorio.candidate.baseactivities;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Document;
import com.telvorio.api.model.Question;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.fragments.BaseFragment;
import com.telvorio.candidate.fragments.DocumentViewerFragment;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.services.UploadService;
import com.telvorio.candidate.widgets.SlidingUpPanelLayout;

public abstract class QuestionActivity extends BaseActivity implements BaseFragment.OnCloseRequest, DocumentViewerFragment.OnThumbnailDetermined, Utils.PermissionsChecker {
    public enum StopResult {SUCCESS, IGNORE, ERROR}

    @Override
    public abstract void onPermissionsGranted();

    @Override
    public int getRequestCode() {
        return RESPONSE_PERMISSIONS_REQUEST;
    }

    @Override
    public abstract String[] getRequiredPermissions();

    /**
     * Default back handling runs first; after that, a viewer that is still found and showing its
     * document is asked to close.
     */
    public void onBackPressed() {
        super.onBackPressed();
        DocumentViewerFragment frag = DocumentViewerFragment.findInstance(this);
        if (frag != null && frag.isDocumentVisible()) {
            frag.onCloseRequest();
        }
    }

    protected abstract void onDocumentClicked(String documentUrl);

    protected static final int RESPONSE_PERMISSIONS_REQUEST = 0;

    /**
     * The current question must be non-null, but its document may be null: then the link is
     * hidden, no viewer is created and the panel is not forced to overflow.
     */
    protected void initDocument(int prepTime, int recordTime) {
        final Document document = getState().getQuestion().document;
        boolean isDocPresent = document != null;
        View linkView = findViewById(R.id.lblDocumentLink);
        if (linkView != null) {
            linkView.setVisibility(isDocPresent ? View.VISIBLE : View.GONE);
            // The listener is set even on a hidden link; the null check keeps a click from
            // reaching a missing document, and document.id is what is passed on as the URL.
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (document != null) {
                        onDocumentClicked(document.id);
                    }
                }
            });
        }
        if (isDocPresent) {
            onCreateDocument(true, prepTime, recordTime);
        }
        // PDFs get a fixed icon here because onThumbnailDetermined leaves the image alone for
        // them.
        if (isDocumentPDF()) {
            ImageView imageView = (ImageView) findViewById(R.id.lblDocumentImage);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.document_icon_pdf);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        View interviewView = findViewById(R.id.question_group);
        if (interviewView instanceof SlidingUpPanelLayout) {
            if (isDocPresent) {
                ((SlidingUpPanelLayout) interviewView).setForceOverflow(true);
            }
        }
    }

    /**
     * The answer is stored, one local attempt counted and the interview marked dirty before any
     * upload or transition, so an upload carries the new answer. Practice answers are never
     * uploaded, and "skip" records the answer without changing state.
     */
    protected void answerQuestion(String response, String nextAction) {
        getState().getQuestion().answer = response;
        getState().getQuestion().isAnswerInternal = getState().useInternalStorage();
        getState().getQuestion().localAttemptsUsed++;
        getState().markInterviewDirty();
        if (!getState().getQuestion().isPractice) {
            // A recorded question that still has attempts left is not uploaded here, so the answer
            // from a later retry can be the one sent.
            boolean isLastAttempt = !getState().getQuestion().hasAttemptsRemaining() || !getState().getQuestion().type.isRecorded();
            //upload for non-recorded responses or if there are no retries remaining
            if (isLastAttempt) {
                getState().getQuestion().upload(this, UploadService.class);
            }
        }

        if (!"skip".equals(nextAction)) {
            transitionToNextState(nextAction);
        }
    }

    @Override
    protected StateMachineActivity.State getNextState(String nextAction) {
        if (nextAction.equals("continue")) {
            Question question = getState().getQuestion();
            if (!question.isPractice) {
                if (getState().getQuestion().hasAttemptsRemaining()) {
                    switch (question.type) {
                        case AUDIO:
                            return StateMachineActivity.State.AUDIO_RETRY;
                        case VIDEO:
                            return StateMachineActivity.State.VIDEO_RETRY;
                        default:
                            break;
                    }
                }
                return getNextQuestionState(false);
            } else {
                switch (question.type) {
                    case AUDIO:
                        return StateMachineActivity.State.PRACTICE_AUDIO_PLAYBACK;
                    case VIDEO:
                        return StateMachineActivity.State.PRACTICE_VIDEO_PLAYBACK;
                    case CODEVUE:
                    case ESSAY:
                    case INVALID:
                    case MULTIPLE_CHOICE:
                    case MULTIPLE_SELECTION:
                    case SHORT_ANSWER:
                        // Only audio and video have practice playback states, so these types stop
                        // with an exception that includes the question's JSON.
                        throw new RuntimeException("Cannot perform practice playback for question " + question.toJsonString());
                    default:
                        break;
                }
                return resetAndGetNextState();
            }
        } else if (nextAction.equals("previous")) {
            return getPrevQuestionState();
        } else if (nextAction.equals("skip")) {
            return getState().getQuestion() != null ? getInterviewStartState("continue", false) : StateMachineActivity.State.SECTION_END;
        } else {
            return resetAndGetNextState();
        }
    }

    public void onCreateDocument(boolean lookupThumb, int prepTime, int recordTime) {
        // A positive prepTime selects the prep countdown and sets isPrepTime; otherwise recordTime
        // is used. For example, prepTime 30 and recordTime 120 give time 30 and isPrepTime true,
        // while prepTime 0 gives time 120 and isPrepTime false.
        boolean isPrepTime = prepTime > 0;
        int time = isPrepTime ? prepTime : recordTime;
        String documentUrl = getState().getQuestion().document.id;
        DocumentViewerFragment.initDocument(this, R.id.lblDocumentImage, documentUrl, lookupThumb, time, isPrepTime);
    }

    /**
     * Same prep-or-record choice as onCreateDocument, but for any URL and through openDocument
     * instead of initDocument.
     */
    public void onOpenDocument(String documentUrl, boolean lookupThumb, int prepTime, int recordTime) {
        boolean isPrepTime = prepTime > 0;
        int time = isPrepTime ? prepTime : recordTime;
        DocumentViewerFragment.openDocument(this, R.id.lblDocumentImage, documentUrl, lookupThumb, time, isPrepTime);
    }

    @Override
    public void onCloseRequest(Fragment sourceFragment) {
        // sourceFragment is not consulted; the most recent back stack entry is popped whichever
        // fragment asked.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * When no viewer fragment is found the new times are dropped.
     */
    public void updateDocumentViewerTime(int prepTime, int recordTime) {
        DocumentViewerFragment frag = DocumentViewerFragment.findInstance(this);
        if (frag != null) {
            boolean isPrepTime = prepTime > 0;
            int time = isPrepTime ? prepTime : recordTime;
            frag.updateTime(this, time, isPrepTime);
        }
    }

    @Override
    public void onThumbnailDetermined(Bitmap thumb) {
        Log.i(TAG, "onThumbnailDetermined");
        ImageView imgView = (ImageView) findViewById(R.id.lblDocumentImage);
        if (imgView != null) {
            if (!isDocumentPDF()) {
                int imgWidth = thumb.getWidth();
                int imgHeight = thumb.getHeight();
                float ratio = (float) imgWidth / (float) imgHeight;

                // The thumbnail keeps its aspect ratio at a height of 54dp: a 300x200 bitmap has
                // ratio 1.5, so at density 2.0 it is scaled to 108 high and 162 wide.
                float scale = getResources().getDisplayMetrics().density;
                imgHeight = (int) (54.0f * scale);
                imgWidth = (int) ((float) imgHeight * ratio);

                imgView.setImageBitmap(Bitmap.createScaledBitmap(thumb, imgWidth, imgHeight, true));
                imgView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected boolean isDocumentPDF() {
        if (getState().getQuestion() != null && getState().getQuestion().document != null) {
            String questionDocumentId = getState().getQuestion().document.id;
            // Only the id's ending is checked, so any id ending in ".pdf" or ".pdf/" counts; a
            // null question, document or id gives false.
            boolean docPdf = questionDocumentId != null && (questionDocumentId.endsWith(".pdf") || questionDocumentId.endsWith(".pdf/"));
            return docPdf;
        }
        return false;
    }
}
