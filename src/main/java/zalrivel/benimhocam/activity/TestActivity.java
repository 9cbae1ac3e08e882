/*
 * Runs a multiple-choice test for one video. On creation, a background task fetches that video
 * link's questions from the API into parallel lists, and the screen then shows them one at a time
 * by questionIndex. When a choice is tapped it is highlighted and graded after one second, and the
 * correct choice is marked. The next-question button advances until the index reaches the list
 * size; the result dialog then saves a percentage score to VideoDatabase and opens the video or
 * lesson-note screen. The back and return buttons go through a confirmation dialog that leads to
 * the same result step.
 */
package zalrivel.benimhocam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.database.VideoDatabase;
import zalrivel.benimhocam.utils.JsonParser;
import zalrivel.benimhocam.utils.StringConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity implements View.OnClickListener {

    private TextView questionText, choiceAText, choiceBText, choiceCText, choiceDText, choiceEText, solutionText;
    private ImageView questionImage, solutionImage;
    /**
     * Filled from the launching intent's extras in onCreate and passed on to whichever screen the
     * result dialog opens; where names the screen the test should return to.
     */
    private String videoName = "", videoLink = "", videoNote = "", where = "";
    /**
     * Index of the question on screen. answerQuestion increments it right after grading, so while
     * the graded answer and its solution are visible it already points at the next question, and
     * after the last question it equals questions.size().
     */
    private int questionIndex = 0;
    /**
     * answering is true while the current question can still be answered. answerPending is true
     * during the one-second delay after a tap, so a second tap is ignored. solutionShown tracks
     * whether the solution panel has replaced the choices.
     */
    private boolean answering = true,
            answerPending = false,
            solutionShown = false;
    /**
     * Parallel lists with one entry per question at the same index, all appended in the same loop
     * of LoadQuestionsTask and cleared together in its onPreExecute. correctAnswers holds text
     * that is compared for equality with the choice texts, not a letter.
     */
    private ArrayList<String> questionTypes = new ArrayList<>(),
            questions = new ArrayList<>(),
            answerA = new ArrayList<>(),
            answerB = new ArrayList<>(),
            answerC = new ArrayList<>(),
            answerD = new ArrayList<>(),
            answerE = new ArrayList<>(),
            correctAnswers = new ArrayList<>(),
            solutionTypes = new ArrayList<>(),
            solutions = new ArrayList<>();


    private String TAG_SUCCESS = "success";
    private JsonParser jsonClient = new JsonParser();
    /**
     * Set by the loading task. It stays false when the request returns null or success is not 1,
     * and it decides between showing the first question and showing the no-questions dialog.
     */
    private boolean hasQuestions = false;
    /**
     * Tallies of graded answers; scorePercent is derived from correctCount only when the result
     * dialog is built.
     */
    private int correctCount = 0, wrongCount = 0, scorePercent = 0;
    private MaterialDialog progressDialog;

    /**
     * Paints green every choice button whose text equals the correct answer for questionIndex. The
     * loop with a switch amounts to five independent checks, so two choices with identical text
     * would both be marked. It reads questionIndex, so it has to run before the index is
     * incremented.
     */
    private void highlightCorrectAnswers() {
        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    if (correctAnswers.get(questionIndex).equals(answerA.get(questionIndex))) {
                        findViewById(R.id.btn_a).setBackgroundResource(R.color.colorDogru);
                    }
                    break;
                case 1:
                    if (correctAnswers.get(questionIndex).equals(answerB.get(questionIndex))) {
                        findViewById(R.id.btn_b).setBackgroundResource(R.color.colorDogru);

                    }
                    break;
                case 2:
                    if (correctAnswers.get(questionIndex).equals(answerC.get(questionIndex))) {
                        findViewById(R.id.btn_c).setBackgroundResource(R.color.colorDogru);
                    }
                    break;
                case 3:
                    if (correctAnswers.get(questionIndex).equals(answerD.get(questionIndex))) {
                        findViewById(R.id.btn_d).setBackgroundResource(R.color.colorDogru);

                    }
                    break;
                case 4:
                    if (correctAnswers.get(questionIndex).equals(answerE.get(questionIndex))) {
                        findViewById(R.id.btn_e).setBackgroundResource(R.color.colorDogru);

                    }
                    break;
            }
        }
    }

    /**
     * type is the exit reason: test_yok closes the screen without scoring, while any other value
     * scores the test and decides where the OK button leads.
     */
    private void showResultDialog(final String type) {
        if (type.equals("test_yok")) {
            finish();
        } else {
            // Integer percentage over all questions, so unanswered ones count against the score.
            // For example, 7 correct of 9 gives 700 / 9 = 77, and leaving after 3 correct of 10
            // gives 30.
            scorePercent = correctCount * 100 / questions.size();

            // The score is written for this video link before the dialog is shown, regardless of
            // how the dialog is later closed.
            VideoDatabase db = new VideoDatabase(this);
            db.open();
            db.updateSuccessRate(videoLink, String.valueOf(scorePercent));
            db.close();
            new MaterialDialog.Builder(this)
                    .title(R.string.result_title)
                    .content(
                            getString(R.string.dogru_sayiniz)
                                    + String.valueOf(correctCount)
                                    + getString(R.string.yanlis_sayiniz)
                                    + String.valueOf(wrongCount)
                                    + getString(R.string.konu_basariniz)
                                    + String.valueOf(scorePercent)
                    )
                    .positiveText(getString(R.string.tamam))
                    .iconRes(R.mipmap.ic_launcher)
                    .limitIconToDefaultSize()
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent i;
                            // ders opens the lesson-note screen; video and any unrecognised value
                            // open the video screen with its note. Geri returns to the screen
                            // named by where, falling back to the lesson note for anything other
                            // than video.
                            switch (type) {
                                case "ders":
                                    i = new Intent(TestActivity.this, DersNotuDetay.class);
                                    i.putExtra("videoLinki", videoLink);
                                    i.putExtra("videoIsmi", videoName);
                                    break;
                                case "video":
                                    i = new Intent(TestActivity.this, VideoActivity.class);
                                    i.putExtra("videoLinki", videoLink);
                                    i.putExtra("videoIsmi", videoName);
                                    i.putExtra("videoNotu", videoNote);
                                    break;
                                case "Geri":
                                    if (where.equals("video")) {
                                        i = new Intent(TestActivity.this, VideoActivity.class);
                                        i.putExtra("videoLinki", videoLink);
                                        i.putExtra("videoIsmi", videoName);
                                        i.putExtra("videoNotu", videoNote);
                                    } else {
                                        i = new Intent(TestActivity.this, DersNotuDetay.class);
                                        i.putExtra("videoLinki", videoLink);
                                        i.putExtra("videoIsmi", videoName);
                                    }
                                    break;
                                default:
                                    i = new Intent(TestActivity.this, VideoActivity.class);
                                    i.putExtra("videoLinki", videoLink);
                                    i.putExtra("videoIsmi", videoName);
                                    i.putExtra("videoNotu", videoNote);
                                    break;
                            }
                            startActivity(i);
                            // This screen finishes after starting the next one, so going back from
                            // there does not land on the completed test.
                            finish();
                        }
                    })
                    .show();
        }

    }

    /**
     * Grades the current question. Both flags are cleared first, so no further choice taps are
     * accepted and the next-question button starts to respond. Then a wrong choice is painted red,
     * the correct one green, and the index moves on.
     */
    private void answerQuestion(String choice, int buttonId) {

        answering = false;
        answerPending = false;
        // choice is the selected option's text, compared with the stored correct text.
        if (correctAnswers.get(questionIndex).equals(choice)) {
            correctCount++;
        } else {
            findViewById(buttonId).setBackgroundResource(R.color.colorYanlis);
            wrongCount++;
        }
        highlightCorrectAnswers();
        questionIndex++;
    }

    /**
     * Kept in progressDialog so showLoadResult can dismiss it; loading passes false so the dialog
     * cannot be cancelled while questions load.
     */
    private void showLoading(boolean cancelable) {
        progressDialog = new MaterialDialog.Builder(this)
                .title("Yükleniyor")
                .content("Yükleniyor")
                .progress(true, 0)
                .cancelable(cancelable)
                .show();
    }

    /**
     * Undoes the selection, wrong and correct colours before the next question appears.
     */
    private void resetAnswerButtons() {
        findViewById(R.id.btn_a).setBackgroundResource(R.color.colorPrimary);
        findViewById(R.id.btn_b).setBackgroundResource(R.color.colorPrimary);
        findViewById(R.id.btn_c).setBackgroundResource(R.color.colorPrimary);
        findViewById(R.id.btn_d).setBackgroundResource(R.color.colorPrimary);
        findViewById(R.id.btn_e).setBackgroundResource(R.color.colorPrimary);
    }

    /**
     * Only the positive button acts. It passes action on to showResultDialog, so a confirmed exit
     * still scores the test unless action is test_yok.
     */
    private void confirmExit(final String action) {
        new MaterialDialog.Builder(this)
                .title("Çıkış")
                .content("Çıkmak istediğinize emin misiniz?")
                .positiveText("Evet")
                .negativeText("İptal")
                .iconRes(R.mipmap.ic_launcher)
                .limitIconToDefaultSize()
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showResultDialog(action);
                    }
                })
                .show();
    }

    /**
     * Shows the question at questionIndex and also fills the hidden solution panel for it, so the
     * solution button can reveal it after grading.
     */
    private void showQuestion() {
        answering = true;
        findViewById(R.id.secenekler_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.cozum_layout).setVisibility(View.GONE);
        // resimsiz questions are plain text with a position prefix; for example, index 0 of 12
        // questions shows 1/12: followed by the text. Any other type treats the content as an
        // image URL.
        if (questionTypes.get(questionIndex).equals("resimsiz") && questionTypes.size() != 0) {
            questionText.setText(String.valueOf(questionIndex + 1)
                    + "/" + String.valueOf(questions.size()) + ":\n"
                    + questions.get(questionIndex));
            findViewById(R.id.scView).setVisibility(View.VISIBLE);
            questionImage.setVisibility(View.GONE);
            choiceAText.setText(answerA.get(questionIndex));
            choiceBText.setText(answerB.get(questionIndex));
            choiceCText.setText(answerC.get(questionIndex));
            choiceDText.setText(answerD.get(questionIndex));
            choiceEText.setText(answerE.get(questionIndex));
        } else {
            findViewById(R.id.scView).setVisibility(View.GONE);
            questionImage.setVisibility(View.VISIBLE);
            // Spaces are encoded as %20 before the URL is handed to Picasso.
            String url = questions.get(questionIndex).replace(" ", "%20");
            Picasso.with(this).load(url).into(questionImage);
            choiceAText.setText(answerA.get(questionIndex));
            choiceBText.setText(answerB.get(questionIndex));
            choiceCText.setText(answerC.get(questionIndex));
            choiceDText.setText(answerD.get(questionIndex));
            choiceEText.setText(answerE.get(questionIndex));
        }
        updateSolution();
    }

    /**
     * resimsiz shows text, resimli loads an image URL, and any other type shows the no-solution
     * message. The image is hidden first so a previous question's picture does not stay visible
     * under a text solution.
     */
    private void updateSolution() {
        solutionImage.setVisibility(View.GONE);
        if (solutionTypes.get(questionIndex).equals("resimsiz")) {
            solutionText.setText(solutions.get(questionIndex));
        } else if (!solutionTypes.get(questionIndex).equals("resimli")) {
            solutionText.setText(getString(R.string.cozum_yok));
        } else {
            solutionText.setText("");
            solutionImage.setVisibility(View.VISIBLE);
            Picasso.with(this).load(solutions.get(questionIndex).replace(" ", "%20")).into(solutionImage);
        }
    }

    /**
     * Shown when loading produced no questions; OK closes the screen.
     */
    private void showNoQuestions() {
        new MaterialDialog.Builder(this)
                .title(R.string.result_title)
                .content(R.string.test_yok)
                .positiveText(getString(R.string.tamam))
                .iconRes(R.mipmap.ic_launcher)
                .limitIconToDefaultSize()
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        // With questions, the exit is scored and returns to the starting screen; without them,
        // confirming simply finishes.
        if (hasQuestions) confirmExit("Geri");
        else confirmExit("test_yok");
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_a:
                // The same pattern applies to every choice: a tap is accepted only while answering
                // and not already pending, painted as selected, then graded after 1000 ms.
                // questionIndex is read when the delayed runnable runs. It cannot change in
                // between because the next-question button is ignored while answering is true.
                if (answering && !answerPending) {
                    answerPending = true;
                    findViewById(R.id.btn_a).setBackgroundResource(R.color.colorSecim);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            answerQuestion(answerA.get(questionIndex), R.id.btn_a);
                        }
                    }, 1000);
                }
                break;
            case R.id.btn_b:
                if (answering && !answerPending) {
                    answerPending = true;
                    findViewById(R.id.btn_b).setBackgroundResource(R.color.colorSecim);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            answerQuestion(answerB.get(questionIndex), R.id.btn_b);
                        }
                    }, 1000);
                }
                break;
            case R.id.btn_c:
                if (answering && !answerPending) {
                    answerPending = true;
                    findViewById(R.id.btn_c).setBackgroundResource(R.color.colorSecim);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            answerQuestion(answerC.get(questionIndex), R.id.btn_c);
                        }
                    }, 1000);
                }
                break;
            case R.id.btn_d:
                if (answering && !answerPending) {
                    answerPending = true;
                    findViewById(R.id.btn_d).setBackgroundResource(R.color.colorSecim);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            answerQuestion(answerD.get(questionIndex), R.id.btn_d);
                        }
                    }, 1000);
                }
                break;
            case R.id.btn_e:
                if (answering && !answerPending) {
                    answerPending = true;
                    findViewById(R.id.btn_e).setBackgroundResource(R.color.colorSecim);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            answerQuestion(answerE.get(questionIndex), R.id.btn_e);
                        }
                    }, 1000);
                }
                break;
            // Asks for confirmation, then scores the test and opens the lesson-note screen.
            case R.id.ders_don:
                confirmExit("ders");
                break;
            case R.id.cozumu_gor:
                // Reveals the solution only after the question was graded; before that, or when
                // the solution is already shown, the button brings the choices back.
                if (!answering && !solutionShown) {
                    solutionShown = true;
                    findViewById(R.id.secenekler_layout).setVisibility(View.GONE);
                    findViewById(R.id.cozum_layout).setVisibility(View.VISIBLE);
                } else {
                    solutionShown = false;
                    findViewById(R.id.secenekler_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.cozum_layout).setVisibility(View.GONE);
                }
                break;
            case R.id.siradaki_soru:
                solutionShown = false;
                // Ignored until the current question has been graded.
                if (!answering) {
                    // After the last answer the index equals the size, so the result dialog runs
                    // with where as its type.
                    if (questionIndex == questions.size())
                        showResultDialog(where);
                    else {
                        answering = true;
                        resetAnswerButtons();
                        showQuestion();
                    }
                }
                break;
        }
    }

    /**
     * Views are bound and the extras read before the task starts, because loading uses videoLink
     * and showing the results uses the views. The launching intent is expected to carry extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c5_test_ekrani);

        questionText = (TextView) findViewById(R.id.soru_text);
        choiceAText = (TextView) findViewById(R.id.text_a);
        choiceBText = (TextView) findViewById(R.id.text_b);
        choiceCText = (TextView) findViewById(R.id.text_c);
        choiceDText = (TextView) findViewById(R.id.text_d);
        choiceEText = (TextView) findViewById(R.id.text_e);
        solutionText = (TextView) findViewById(R.id.cozum_text);
        questionImage = (ImageView) findViewById(R.id.soru_image);
        solutionImage = (ImageView) findViewById(R.id.cozum_image);

        videoName = getIntent().getExtras().getString("videoIsmi");
        videoLink = getIntent().getExtras().getString("videoLinki");
        videoNote = getIntent().getExtras().getString("videoNotu");
        where = getIntent().getExtras().getString("where");

        // Loading runs off the main thread; its results are shown from onPostExecute.
        new LoadQuestionsTask().execute(new String[0]);
    }

    /**
     * Uses the raw AsyncTask type, so doInBackground and onPostExecute cast to and from Object and
     * forward to the typed methods. The order is onPreExecute on the main thread, loadQuestions on
     * a worker thread, then showLoadResult on the main thread.
     */
    class LoadQuestionsTask extends AsyncTask {

        protected String loadQuestions(String... args) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("get_index", "sorular"));
            params.add(new BasicNameValuePair("videoLinki", videoLink));

            // Sends a GET request with get_index=sorular and the video link. A null response
            // returns early and leaves hasQuestions at its initial false.
            JSONObject json = jsonClient.makeRequest(StringConstants.apiUrl, "GET", params);
            if (json == null) return null;

            try {
                // Every field of a row is read before any list is appended, so a JSONException on
                // one row still leaves the lists equal in length. Rows before it stay loaded, and
                // hasQuestions stays true.
                if (json.getInt(TAG_SUCCESS) == 1) {
                    hasQuestions = true;
                    JSONArray questionsObj = json.getJSONArray(StringConstants.resultArrayKey);
                    for (int i = 0; i < questionsObj.length(); i++) {
                        JSONObject q = questionsObj.getJSONObject(i);

                        String qType = q.getString("soru_tipi"),
                                qImageLink = q.getString("soru_icerigi"),
                                qA = q.getString("a_secenegi"),
                                qB = q.getString("b_secenegi"),
                                qC = q.getString("c_secenegi"),
                                qD = q.getString("d_secenegi"),
                                qE = q.getString("e_secenegi"),
                                qCa = q.getString("dogru_secenek"),
                                sType = q.getString("cozum_tipi"),
                                sImageLink = q.getString("cozum_icerigi");

                        questionTypes.add(qType);
                        questions.add(qImageLink);
                        answerA.add(qA);
                        answerB.add(qB);
                        answerC.add(qC);
                        answerD.add(qD);
                        answerE.add(qE);
                        correctAnswers.add(qCa);
                        solutionTypes.add(sType);
                        solutions.add(sImageLink);
                    }
                } else {
                    hasQuestions = false;
                    Log.e("Kayit", "Kayit Yok");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The return value carries no data; the outcome travels through hasQuestions and the
            // lists.
            return null;
        }

        /**
         * Shows either the first question, or the no-questions dialog with placeholder text, then
         * closes the loading dialog opened in onPreExecute.
         */
        protected void showLoadResult(String result) {
            if (hasQuestions) {
                showQuestion();
            } else {
                showNoQuestions();
                questionText.setVisibility(View.VISIBLE);
                questionImage.setVisibility(View.GONE);
                questionText.setText(getString(R.string.test_yok));
            }
            progressDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadQuestions((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            showLoadResult((String) object);
        }

        @Override
        protected void onPreExecute() {
            // The lists start empty before the worker appends to them.
            questionTypes.clear();
            questions.clear();
            answerA.clear();
            answerB.clear();
            answerC.clear();
            answerD.clear();
            answerE.clear();
            correctAnswers.clear();
            solutionTypes.clear();
            solutions.clear();
            showLoading(false);
        }
    }
}
