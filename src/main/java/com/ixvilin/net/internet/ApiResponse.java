/*
 * Sends one HTTP request per ApiResponse to the API, either a GET or a form-encoded POST, decodes
 * the JSON envelope it returns (result, error, ts, list, value) and reports the outcome to an
 * OnExecuted callback. doHttpGet and doHttpPost lead to doHttpConnection, which, when
 * needLoggedUser is true, first runs Api_DeviceInit.checkLogged and then starts an Execute
 * AsyncTask. Identical GETs share one connection through the static activeExecutes and
 * pendingExecutes lists: the first task does the real request, and later ones sleep until it
 * copies its JSON and result into them and cancels them. Both paths end in
 * doFinalizedExecuteThread, which on result 101 logs in again and repeats the request, and
 * otherwise shows messages and calls onExecuted. Subclasses fill list and value by overriding
 * decodeJSONListValue and decodeJSONValue.
 */
package com.ixvilin.net.internet;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvilin.net.Globals;
import com.ixvilin.net.R;
import com.ixvilin.net.utils.MessageDialog;
import com.ixvilin.net.utils.Mylog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//DEFINITIONS:
//
// ERROR 0: without error
// ERROR 1-99: INTERNAL ERROR (App level)
// ERROR 101: RESPONSERESULT_NEED_LOGIN

public class ApiResponse {


    /**
     * The API's base URL, from the system property ixvilin.api.url, which runs and tests point at
     * the replacement server on this machine.
     */
    public final static String API_BASE_URL = System.getProperty("ixvilin.api.url", "https://api.noticeboard.example/v1/");
    /**
     * When the envelope's result equals this code, doFinalizedExecuteThread logs in again and
     * repeats the request instead of calling onExecuted.
     */
    private static final int NEED_LOGIN = 101;
    /**
     * getErrorMessage gives this result code its own localized text.
     */
    private static final int INVALID_APP_VERSION = 50;

    /**
     * Each connection replaces this placeholder in the URL with the session held by Globals at
     * that moment, so a repeated request picks up the session of a new login.
     */
    public final static String SESSION_VALUE = "{SESSION}";
    public final static String ANDROID = "ANDROID";
    private static final String LOG_ = "IxvilinApiResponse";

    /**
     * Filled from the envelope's "ts" field, which decodeJSONResponse reads with getLong, so a
     * reply without "ts" fails decoding.
     */
    private long ts = 0;
    private int errorNum = 0;
    private String errorText = "";
    /**
     * receivedResponse, responseIsJSON and responseJSONOk let getErrorMessage tell apart no reply,
     * a reply that is not JSON and JSON that failed to decode; each real request resets all three.
     */
    private Boolean receivedResponse = false;
    private Boolean responseIsJSON = false;
    private Boolean responseJSONOk = false;
    /**
     * Set by each Execute: false when it waited on an equal GET, true when it made the connection
     * itself.
     */
    private Boolean isRealAPIResponse = true;      // Only TRUE when it's NOT a network cached execution

    /**
     * These lists are static and shared by all ApiResponse instances. Access to both goes through
     * the lock of activeExecutes.
     */
    private static final ArrayList<Execute> activeExecutes = new ArrayList<Execute>();
    /**
     * Holds the Execute tasks that wait for an equal active GET; each records which task it waits
     * on in waitingForFinishedTask.
     */
    private static final ArrayList<Execute> pendingExecutes = new ArrayList<Execute>();

    /**
     * list and value are cleared by clear() and are left for subclass decode methods to fill.
     */
    protected JSONArray list;
    protected JSONArray value;
    /**
     * Lets the Execute field initializer for owner capture the outer instance.
     */
    private ApiResponse apiResponse = this;
    private OnExecuted onExecuted;
    private OnBackgroundFinalizing onBackgroundFinalizing;

    protected Boolean doLog = false;
    /**
     * Values above 1 make Execute sleep a random time from 0 up to one less than this value before
     * the request; the same value is passed to Api_DeviceInit.checkLogged.
     */
    protected long milisecondsWaitBeforeProcessHttp = 0;  // Random (de 0 al valor especificado) de espera antes de lanzar http

    /**
     * The Execute most recently constructed for this instance; doFinalizedExecuteThread uses it to
     * reissue the request with the same fields after error 101.
     */
    private Execute executeActive = null;
    /**
     * The trimmed URL as given, still holding the session placeholder, so a retry after login
     * substitutes the new session.
     */
    private String executeUrlWebsite = "";

    /**
     * Shown by the doHttpGet and doHttpPost overloads that take a Context; whichever task finishes
     * dismisses it and sets it to null.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Serves as the per-line buffer while reading and then holds the whole body with lines joined
     * without separators.
     */
    private String htmlResponse = "";  //String response

    public ApiResponse()
    {
    }

    /**
     * On UnsupportedEncodingException the stack trace is printed and an empty string is returned.
     */
    public static String urlEncode(String text){
        String retorno = "";

        try {
            retorno = URLEncoder.encode(text, "UTF-8");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }

        return retorno;
    }

    /**
     * doHttpConnection runs the login check first when this returns true; subclasses override it
     * to return false and skip the check.
     */
    public Boolean needLoggedUser()
    {
        //By default, user App-Logged is needed
        return true;
    }

    protected void doLog(String s)
    {
        // Writes only when the doLog flag is set, tagged with the subclass's simple name.
        if (doLog) Mylog.i(getClass().getSimpleName(), s);
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public int getErrorNum() {
        return errorNum;
    }

    public void setErrorNum(int errorNum) {
        this.errorNum = errorNum;
    }

    public String getErrorText() {
        return errorText;
    }

    /**
     * With errorNum 0 and an empty errorText the text comes from the response flags: no reply
     * gives the no-response text, a non-JSON reply the invalid-response text, failed decoding the
     * decoding text, and a decoded reply an empty string. Codes 50, 2001, 2002 and 2011 map to
     * resources. Any other case is formatted, so errorNum 7 with errorText "x" gives "(ERR 7) x",
     * and errorNum 0 with errorText "x" gives "(ERR 0) x".
     */
    public String getErrorMessage() {

        if ((errorNum==0)&&(TextUtils.isEmpty(errorText)))
        {
            if (receivedResponse) {
                if (responseIsJSON)
                {
                    //No ERROR, but something strange...
                    if (responseJSONOk) return "";
                    return Globals.getInstance().getApplicationContext().getString(R.string.error_internet_decodingjson);
                }
                return Globals.getInstance().getApplicationContext().getString(R.string.error_internet_invalidresponse);
            }

            if (errorNum==0) return Globals.getInstance().getApplicationContext().getString(R.string.error_internet_noresponse);
        }
        if (errorNum == INVALID_APP_VERSION)
        {
            return Globals.getInstance().getApplicationContext().getString(R.string.error_internet_invalidappversion);
        }
        else if (errorNum == 2001)
        {
            return Globals.getInstance().getApplicationContext().getString(R.string.apierror_2001);
        }
        else if (errorNum == 2002)
        {
            return Globals.getInstance().getApplicationContext().getString(R.string.apierror_2002);
        }
        else if (errorNum == 2011)
        {
            return Globals.getInstance().getApplicationContext().getString(R.string.apierror_2011);
        }

        return "(ERR " + Integer.toString(errorNum) + ") " + errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * The response flags are left as they are; doInBackgroundInternalProcess resets them
     * separately.
     */
    protected void clear()
    {
        ts = 0;
        errorNum = 0;
        errorText = "";
        list = null;
        value = null;
    }

    /**
     * decodeJSONResponse ignores the return value of this hook and of decodeJSONValue; a subclass
     * makes decoding fail only by throwing.
     */
    protected Boolean decodeJSONListValue(JSONArray jsonitems) {
        return true;
    }

    protected Boolean decodeJSONValue(JSONObject jsonitem) {
        return true;
    }

    /**
     * Missing "result" and "error" default to 0 and "", but "ts" is required. A "value" that is
     * not an object, or any exception from the hooks, makes it return false with responseJSONOk
     * left false. Runs once for a real request and again on each waiting task with the JSON copied
     * to it.
     */
    protected Boolean decodeJSONResponse(JSONObject jsonObject) {
        clear();

        responseIsJSON = true;

        try {
            if (jsonObject.has("result"))
            {
                setErrorNum(jsonObject.getInt("result"));
            } else {
                setErrorNum(0);
            }
            if (jsonObject.has("error"))
            {
                setErrorText(jsonObject.getString("error"));
            } else {
                setErrorText("");
            }
            setTs(jsonObject.getLong("ts"));
            if (jsonObject.has("list"))
            {
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                decodeJSONListValue(jsonArray);
            }
            if (jsonObject.has("value"))
            {
                JSONObject subJSONObject = jsonObject.getJSONObject("value");
                decodeJSONValue(subJSONObject);
            }
            responseJSONOk = true;
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    //******************************************************************************************************************************************************************************************/
    public interface OnExecuted {
        /**
         * result is true only when the JSON decoded and errorNum is 0, so a decoded reply with
         * result 2001 arrives here as false.
         */
        void onExecuted(ApiResponse apiResponse, Boolean result);
    }

    public interface OnBackgroundFinalizing {
        /**
         * Called on the worker thread of a real request, before onPostExecute, with the decoding
         * result, which does not look at errorNum; waiting tasks never call it.
         */
        void onBackgroundFinalizing(ApiResponse apiResponse, Boolean result);
    }

    // Espera un tiempo y finaliza la ejecución como fallida
    protected class ExecuteWait extends AsyncTask<String, Void, Boolean> {

        private  long millisecondsWait = 100;

        public ExecuteWait(long millisecondsWaitParam)
        {
            millisecondsWait = millisecondsWaitParam;
        }

        @Override
        protected void onPreExecute() {
            // startWorking and endWorking are called only on the main looper, which keeps the two
            // calls paired.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Globals.getInstance().getNotifyUpdatingData().startWorking();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                Thread.sleep(millisecondsWait);
            } catch (InterruptedException e) {
            }
            // Always false, so onExecuted receives false whatever the error code is.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ApiResponse.this.doFinalizedExecuteThread(result);
            if (ApiResponse.this.progressDialog!=null)
            {
                ApiResponse.this.progressDialog.dismiss();
                ApiResponse.this.progressDialog = null;
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                Globals.getInstance().getNotifyUpdatingData().endWorking();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled wait reports failure through the same path as a finished one.
            ApiResponse.this.doFinalizedExecuteThread(false);
            if (ApiResponse.this.progressDialog!=null)
            {
                ApiResponse.this.progressDialog.dismiss();
                ApiResponse.this.progressDialog = null;
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                Globals.getInstance().getNotifyUpdatingData().endWorking();
            }
        }
    }

    //Controlamos que un execute no sea llamado nada más cuando no hay ninguno paralelo o que ya haya finalizado. En caso contrario, se monta la lista pero no se configura el doInBackground (y se marca como cacheado)
    private static int findEqualActiveExecute(Execute ex)
    {
        int count;

        // Only GETs can match: both tasks must have null httpFields and exactly the same
        // urlString, so POSTs never share a connection. The lock is reentrant, so calling this
        // from needToCallProcessExecute while holding it is fine.
        synchronized (activeExecutes)
        {
            for (count = 0; count < activeExecutes.size(); count++) {
                if ((ex.httpFields == null) && (activeExecutes.get(count).httpFields == null) &&
                        (activeExecutes.get(count).urlString.compareTo(ex.urlString) == 0))
                    return count;
            }
        }
        return -1;
    }

    /**
     * Finding a match and adding to a list happen under one lock, so two equal GETs cannot both
     * become real. For two GETs to the same URL, the first finds no match, is added to
     * activeExecutes and returns true; the second finds it at index 0, is added to pendingExecutes
     * and returns false.
     */
    private static Boolean needToCallProcessExecute(Execute ex)
    {
        // Si no hay un equal "active", es un nuevo acceso.
        synchronized (activeExecutes)
        {
            int index = findEqualActiveExecute(ex);
            if (index >= 0) {
                // OK, encontrado, tendremos que pendificarnos hasta que el Execute que estaba activo acabe.
                ex.waitingForFinishedTask = activeExecutes.get(index);
                pendingExecutes.add(ex);
                Mylog.i(ex.owner.getClass().getSimpleName() + "." + ex.getClass().getSimpleName(), "URL CACHE: " + ex.urlString);
                return false;
            }

            activeExecutes.add(ex);

            Mylog.i(ex.owner.getClass().getSimpleName() + "." + ex.getClass().getSimpleName(), "URL NEW: " + ex.urlString);
            return true;
        }
    }

    /**
     * One task per request; the constructor records it as the owner's executeActive, so
     * constructing one replaces the task a later retry would repeat.
     */
    protected class Execute extends AsyncTask<String, Void, Boolean> {

        /**
         * The parsed body; for a waiting task it is the JSON copied from the real task.
         */
        private JSONObject json = null;
        /**
         * Set only by the real task for its waiters; onCancelled decodes the copied JSON only when
         * this is true.
         */
        private Boolean theResult = false;
        private HttpFields httpFields = null;
        private Execute waitingForFinishedTask = null;   //If this Execute must wait other one. Null if it's a genuine call
        private String urlString = "";
        private ApiResponse owner = apiResponse;

        public Execute(HttpFields httpFieldsParam)
        {
            executeActive = this;
            httpFields = httpFieldsParam;
        }

        public HttpFields getHttpFields() {
            return httpFields;
        }


        @Override
        protected void onPreExecute()
        {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Globals.getInstance().getNotifyUpdatingData().startWorking();
            }
        }

        private Boolean doInBackgroundInternalProcess()
        {
            // Resets the body, the decoded fields and the flags so that a repeated request starts
            // from nothing of the previous response.
            htmlResponse = "";
            // A repeated request (the re-login retry) starts with nothing of the last response.
            clear();
            receivedResponse = responseIsJSON = responseJSONOk = false;
            Boolean retorno = false;
            // The session is substituted here, after matching, so the urlString of an active task
            // ends up holding the session value rather than the placeholder.
            urlString = urlString.replace(SESSION_VALUE, Globals.getInstance().getAPISession());
            URL url;
            try {
                url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    //******************************************************
                    // POST:
                    if (httpFields!=null)
                    {
                        // Timeouts and the POST method are set only when there are fields; a GET
                        // uses the connection's defaults.
                        urlConnection.setDoOutput(true);
                        urlConnection.setReadTimeout(10000 );
                        urlConnection.setConnectTimeout(15000);

                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                        Mylog.i(LOG_, "Fields: " + httpFields.toString());
                        OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                        // The fields are written as the request body before the input stream is
                        // opened.
                        httpFields.writeToOutputStream(os);
                    }
                    //******************************************************

                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    // Lines are appended without separators, which a JSON body tolerates.
                    StringBuilder responseStrBuilder = new StringBuilder();

                    while ((htmlResponse = streamReader.readLine()) != null)
                    {
                        Mylog.i(LOG_, "htmlResponse: "+htmlResponse);
                        responseStrBuilder.append(htmlResponse);
                    }
                    htmlResponse = responseStrBuilder.toString();
                }
                finally
                {
                    // Runs on success and on failure, so the connection is always released.
                    urlConnection.disconnect();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }

            // Set only after the whole body has been read.
            receivedResponse = true;

            // **************************************************************
            // Have to check if there's an error OR if answer is not JSON
            retorno = true;
            try
            {
                json = new JSONObject(htmlResponse);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // A body that is not JSON leaves responseIsJSON false, so getErrorMessage reports
                // an invalid response.
                retorno = false;
            }

            if (retorno) {
                retorno = decodeJSONResponse(json);
            }

            // Runs on the worker thread, so the listener must not touch views.
            if (owner.onBackgroundFinalizing != null)
                owner.onBackgroundFinalizing.onBackgroundFinalizing(owner, retorno);

            // **************************************************************
            return retorno;
        }

        // START LINKED... IF WE ARE NOT THE FIRST --> WE MUST WAIT
        @Override
        protected Boolean doInBackground(String... params)
        {
            Boolean needToCallProcessExecute = false;

            doLog("START EXECUTE " + (urlString));
            // The URL passed to execute() is the only parameter used.
            urlString = (params[0]).trim();
            executeUrlWebsite = (params[0]).trim();

            // ESPERA RANDOM ANTES DE EXECUTAR EL HTTP REAL
            try {
                // For a value of 500, nextInt(500) sleeps 0 to 499 ms; a value of
                // Integer.MAX_VALUE or more sleeps below 30000 ms instead.
                if (owner.milisecondsWaitBeforeProcessHttp>1)
                {
                    Mylog.w(ApiResponse.LOG_, "milisecondsWaitBeforeProcessHttp=" + Long.toString(milisecondsWaitBeforeProcessHttp));
                    Random rt = new Random();
                    int aux;
                    if (owner.milisecondsWaitBeforeProcessHttp<Integer.MAX_VALUE)
                        aux = rt.nextInt((int)owner.milisecondsWaitBeforeProcessHttp);
                    else
                        aux = rt.nextInt(30000);
                    Thread.sleep(aux);
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt during the delay returns false before the task is registered in
                // either list.
                return false;
            }

            // **************************************************************
            // If an equal request is already running, wait for its result instead of repeating it
            needToCallProcessExecute = needToCallProcessExecute(this);
            // A waiting task sleeps until the real task cancels it; because a cancelled AsyncTask
            // gets onCancelled instead of onPostExecute, the false returned below is never
            // delivered.
            if (!needToCallProcessExecute)
            {
                doLog("START EXECUTE VIRTUAL ");
                owner.isRealAPIResponse = false;
                // We wait until isCancelled
                while (!isCancelled())
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }
                return false;
            }

            doLog("START EXECUTE REAL ");
            owner.isRealAPIResponse = true;
            return doInBackgroundInternalProcess();
        }

        /**
         * Only the real task (waitingForFinishedTask null) releases waiters: for each pending task
         * waiting on it, it copies the JSON and result and calls cancel(true), which interrupts
         * the sleep and ends the loop.
         */
        private void doProcessPendingExecutes(Boolean myResult)
        {
            // The waiters are released and this task leaves activeExecutes under the lock that
            // needToCallProcessExecute holds, so no equal GET can start waiting in between.
            synchronized (ApiResponse.activeExecutes)
            {
                // THE REAL EXECUTION TASK HAS ENDED... NOW CANCEL OTHERS!
                if (waitingForFinishedTask==null)
                {
                    for (int count=0; count<pendingExecutes.size(); count++)
                    {
                        Execute ex = pendingExecutes.get(count);
                        // Locks each waiter while its json and theResult are written and it is
                        // cancelled.
                        synchronized(ex) {
                            if (ex.waitingForFinishedTask == this) {
                                // Copiamos el json decoded.
                                ex.json = json;
                                ex.theResult = myResult;

                                ex.cancel(true);
                            }
                        }
                    }
                }

                // Retiramos de activeExecutes NUESTRO EXECUTE
                ApiResponse.activeExecutes.remove(this);
            }
        }


        // FIN LINKED
        @Override
        protected void onPostExecute(Boolean result) {

            doLog("FINAL EXECUTE REAL " + urlString + " RESULT: " + Boolean.toString(result));
            // onExecuted and any retry run before the waiters are released.
            doFinalizedExecuteThread(result);
            executeActive = null;

            doProcessPendingExecutes(result);

            if (progressDialog!=null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                Globals.getInstance().getNotifyUpdatingData().endWorking();
            }
        }

        // FIN LINKED ON CANCEL
        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            doLog("FINAL EXECUTE VIRTUAL " + urlString + " RESULT: " + Boolean.toString(theResult));
            // A waiter decodes the copied JSON into its own owner, so each waiting instance gets
            // its own errorNum, ts, list and value.
            if (theResult) theResult = decodeJSONResponse(json);
            doFinalizedExecuteThread(theResult);
            synchronized (ApiResponse.activeExecutes)
            {
                // Removing the waiter under the shared lock keeps pendingExecutes from holding
                // tasks that are finished.
                pendingExecutes.remove(this);
            }
            executeActive = null;


            if (progressDialog!=null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Globals.getInstance().getNotifyUpdatingData().endWorking();
            }
        }
    }

    /**
     * Does nothing when no onExecuted is set. With a decoded reply and error 101, it runs
     * Api_DeviceInit and, if login succeeds, reissues the last request; onExecuted is not called
     * now, and the reissued task calls it later. Errors 1 to 99 show a dialog on the main
     * activity, or a toast when there is none. A failure with errorNum 0 shows a toast. onExecuted
     * then gets true only for a decoded reply with errorNum 0.
     */
    protected void doFinalizedExecuteThread(Boolean intResult)
    {
        // If error 101 --> Loggarse y volver a ejecutar
        if ((onExecuted!=null))
        {
            Boolean doOnExecuted = true;
            if ((intResult)&&(errorNum==NEED_LOGIN)&&(executeActive!=null)) {
                final Execute auxExecuteActive = executeActive;
                final String auxExecuteUrlWebsite = executeUrlWebsite;
                intResult = false;
                Mylog.i(getClass().getSimpleName(), "Error... Trying Automatic login to ");
                new Api_DeviceInit(new OnExecuted() {
                    @Override
                    public void onExecuted(ApiResponse apiResponse, Boolean intResult) {
                        if (intResult) {
                            // The reissued task gets the same fields and the URL with the
                            // placeholder, and is started with execute() rather than on the thread
                            // pool.
                            Execute ex = new Execute(auxExecuteActive.getHttpFields());
                            ex.execute(auxExecuteUrlWebsite);
                        }
                    }
                }, null, 0);
                doOnExecuted = false;
            }
            else if ((intResult)&&((errorNum>=1)&&(errorNum<=99)))
            {
                if (Globals.getInstance().getMainActivity()!=null)
                    MessageDialog.InfoMessage(Globals.getInstance().getMainActivity(), "FATAL ERROR", getErrorMessage(), R.drawable.ic_launcher);
                else
                    Toast.makeText(Globals.getInstance().getApplicationContext(), "IXVILIN ERROR: " + this.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }

            if (doOnExecuted) {
                if ((!intResult)&&(errorNum==0))
                {
                    Toast.makeText(Globals.getInstance().getApplicationContext(), this.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }

                Mylog.i(LOG_, "Finalized, calling onExecuted method");
                onExecuted.onExecuted(this, (intResult) && (errorNum==0));
            }
        }
    }

    /**
     * The instanceof check keeps the login request itself from waiting on a login check. When the
     * check fails, its error is copied here and an ExecuteWait of 1000 ms reports the failure.
     */
    private void doHttpConnection(HttpFields httpFields, final String[] params)
    {
        if (this.needLoggedUser()&&(!(this instanceof Api_DeviceInit)))
        {
            Mylog.i(LOG_, "Start doHttpConnection BUT NEED Api_DeviceInit first!");
            Api_DeviceInit.checkLogged(new OnExecuted() {
                @Override
                public void onExecuted(ApiResponse apiResponse, Boolean intResult) {
                    if (intResult) {
                        Mylog.i(LOG_, "Finalized checkLogged OK");
                        Execute execute = new Execute(httpFields);
                        // From Honeycomb on, the thread pool executor lets requests run in
                        // parallel; older versions use execute().
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                            execute.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        else
                            execute.execute(params);

                    } else {
                        Mylog.i(LOG_, "Finalized checkLogged ERROR");
                        ApiResponse.this.setErrorNum(apiResponse.getErrorNum());
                        ApiResponse.this.setErrorText(apiResponse.getErrorText());
                        ExecuteWait wexecute = new ExecuteWait(1000L);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                            wexecute.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        else
                            wexecute.execute(params);
                    }
                }
            }, this.milisecondsWaitBeforeProcessHttp);
        }
        else
        {
            Execute execute = new Execute(httpFields);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                execute.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            else
                execute.execute(params);
        }
    }

    public void doHttpPost(String url, HttpFields httpFields)
    {
        doHttpConnection(httpFields, new String[] {url} );
    }

    /**
     * The dialog is shown only when context, s1 and s2 are all present; s1 is the title and s2 the
     * message, and it is indeterminate and cannot be cancelled.
     */
    public void doHttpPost(String url, HttpFields httpFields, Context context, String s1, String s2)
    {
        if ((context!=null)&&(!TextUtils.isEmpty(s1))&&(!TextUtils.isEmpty(s2)))
        {
            progressDialog = ProgressDialog.show(context, s1, s2, true, false);
        }
        doHttpConnection(httpFields, new String[] {url} );
    }

    protected void doHttpGet(String url)
    {
        // Passing null fields makes the request a GET and allows it to share an equal active
        // request.
        doHttpConnection(null, new String[]{url});
    }

    protected void doHttpGet(String url, Context context, String s1, String s2)
    {
        if ((context!=null)&&(!TextUtils.isEmpty(s1))&&(!TextUtils.isEmpty(s2)))
        {
            progressDialog = ProgressDialog.show(context, s1, s2, true, false);
        }
        doHttpConnection(null, new String[]{url});
    }

    public OnExecuted getOnExecuted() {
        return onExecuted;
    }

    public void setOnExecuted(OnExecuted onExecuted) {
        this.onExecuted = onExecuted;
    }

    public OnBackgroundFinalizing getOnBackgroundFinalizing() {
        return onBackgroundFinalizing;
    }

    public void setOnBackgroundFinalizing(OnBackgroundFinalizing onBackgroundFinalizing) {
        this.onBackgroundFinalizing = onBackgroundFinalizing;
    }

    /**
     * False when the last request got its result from an equal GET that was already running.
     */
    public Boolean getIsRealAPIResponse() {
        return isRealAPIResponse;
    }
}
