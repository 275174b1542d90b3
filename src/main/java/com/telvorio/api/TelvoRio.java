/*
 * Builds Retrofit RestAdapter proxies for the REST API and declares Live, a service interface to
 * pass to create. create sets up a Gson that reads Position.RatingMode leniently, reuses the
 * OkHttpClient of the NetworkContext from getInstance, and attaches a TelvoRioRequestInterceptor
 * so every call carries the user agent and CSRF token. Live's methods are asynchronous: each hands
 * either a parsed model or, for the PUT calls, the raw Response to its Callback.
 */
package com.telvorio.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.posts.Decision;
import com.telvorio.api.model.evaluator.posts.Rating;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.utils.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Type;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public class TelvoRio {

  /**
   * Every call builds a fresh Gson, RestAdapter and proxy; serverUrl becomes the endpoint that
   * each annotated path is appended to, and services must be a Retrofit-style interface such as
   * Live.
   */
  public static <T> T create(Class<T> services, Context context, String serverUrl) {
    Gson gson = new GsonBuilder().registerTypeAdapter(Position.RatingMode.class, new JsonDeserializer<Position.RatingMode>() {
      public Position.RatingMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String val = json.getAsString();
        Position.RatingMode mode;

        try {
          // Exact constant names such as PER_QUESTION match first; valueOf is case-sensitive and
          // throws IllegalArgumentException for anything else, which moves to the fallback below.
          mode = Position.RatingMode.valueOf(val);
        } catch (IllegalArgumentException e) {
          // Hyphenated spellings match ignoring case, so "Per-Question" gives PER_QUESTION; any
          // other string becomes UNKNOWN instead of failing the whole response.
          if ("per-question".equalsIgnoreCase(val)) {
            mode = Position.RatingMode.PER_QUESTION;
          } else if ("per-interview".equalsIgnoreCase(val)) {
            mode = Position.RatingMode.PER_INTERVIEW;
          } else {
            mode = Position.RatingMode.UNKNOWN;
          }
        }

        return mode;
      }
    }).create();

    NetworkContext networkContext = NetworkContext.getInstance();
    // Requires getInstance to return an HttpConnectionNetworkContext; any other NetworkContext
    // throws ClassCastException here.
    HttpConnectionNetworkContext httpConnectionNetworkContext = (HttpConnectionNetworkContext) networkContext;
    OkHttpClient client = httpConnectionNetworkContext.getClient();

    // The interceptor gets the user agent for this context, OkClient wraps the shared client, and
    // the GsonConverter applies the custom gson; logging is FULL only when Utils.isDebugFlagOn is
    // true.
    RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(serverUrl)
        .setRequestInterceptor(new TelvoRioRequestInterceptor(RestClient.getUserAgent(context)))
        .setClient(new OkClient(client))
        .setConverter(new GsonConverter(gson))
        .setLogLevel(Utils.isDebugFlagOn(context) ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
        .build();

    // Returns a dynamic proxy; calling a Live method queues the HTTP request and reports its
    // outcome to the Callback.
    return restAdapter.create(services);
  }

  /**
   * Implemented by the live activity whose fragments call these services.
   */
  public interface Framework {}

  public interface Live {

    @GET("/api/v1/accounts/self")
    void getMyAccount(Callback<Account> callback);

    @GET("/api/v1/users/{username}/interview-sessions/?include=position,interview&qr=-1&product=telvorio")
    void getMySessions(@Path("username") String username, @Query("qf") String filter, Callback<List<Session>> callback);

    @GET("/api/beta/interviews/?include=my_evaluation&product=telvorio")
    void getMyEvaluation(@Query("qf") String filter, Callback<List<Interview>> callback);

    @GET("/api/beta/interviews/?include=tags&product=telvorio")
    void getTags(@Query("qf") String interviewIds, Callback<List<Interview>> callback);

    @GET("/api/v1/positions/{position}/interviews/{interview}/sessions/{session}/answers/?qr=-1&include=question,myEvaluation")
    void getAnswers(@Path("position") String position, @Path("interview") String interview,
        @Path("session") String session, Callback<List<Answer>> callback);

    /**
     * Same endpoint and includes as getAnswers, only with the include list reordered.
     */
    @GET("/api/v1/positions/{position}/interviews/{interview}/sessions/{session}/answers/?qr=-1&include=myEvaluation,question")
    void getRating(@Path("position") String position, @Path("interview") String interview,
        @Path("session") String session, Callback<List<Answer>> callback);

    @GET("/api/v1/positions/{position}/interviews/{interview}/sessions/?include=participants,questions,basic")
    void getSchedule(@Path("position") String position, @Path("interview") String interview, Callback<List<Session>> callback);

    /**
     * Callback<Response> delivers the raw HTTP response, so no body is converted.
     */
    @PUT("/api/v1/positions/{position}/interviews/{interview}/decision/")
    void setRecommendation(@Path("position") String position, @Path("interview") String interview,
        @Body Decision decision, Callback<Response> callback);

    /**
     * Interview-wide rating; the overload below adds an answer segment to rate one answer, and
     * Java picks between them by their argument lists.
     */
    @PUT("/api/v1/positions/{position}/interviews/{interview}/ratings/")
    void setRating(@Path("position") String position, @Path("interview") String interview,
        @Body Rating decision, Callback<Response> callback);

    @PUT("/api/v1/positions/{position}/interviews/{interview}/answers/{answer}/ratings/")
    void setRating(@Path("position") String position, @Path("interview") String interview,
        @Path("answer") String answer, @Body Rating rating, Callback<Response> callback);

    @GET("/api/v1/positions/{position}/interviews/{interview}/comments/")
    void getComments(@Path("position") String position, @Path("interview") String interview,
        Callback<List<Comment>> callback);

    /**
     * Per-answer variant of getComments, chosen by passing the extra answer id.
     */
    @GET("/api/v1/positions/{position}/interviews/{interview}/answers/{answer}/comments/")
    void getComments(@Path("position") String position, @Path("interview") String interview,
        @Path("answer") String answer, Callback<List<Comment>> callback);

    @GET("/api/v1/positions/{position}/?include=defaultInstructionDocuments")
    void getPosition(@Path("position") String position, Callback<Position> callback);
  }
}
