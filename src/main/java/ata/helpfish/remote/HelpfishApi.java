/*
 * Retrofit interface in which each method returns an RxJava Observable that makes its HTTP request
 * when subscribed. Placeholders in the paths are filled from the @Path arguments, and @Field
 * arguments are sent as a form-encoded body.
 */
package ata.helpfish.remote;

import ata.helpfish.remote.model.RemoteMessage;
import ata.helpfish.remote.model.RemoteTicket;
import ata.helpfish.remote.model.RemoteTickets;
import ata.helpfish.remote.model.UserDetails;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * The support-ticket REST API, relative to the endpoint given to Helpfish.init. Times are epoch
 * seconds. Errors are non-2xx answers with a JSON body {"detail": "..."}.
 */
public interface HelpfishApi {
    @PUT("users/{user_id}/")
    Observable<Void> sendDetails(@Path("user_id") int userId, @Body UserDetails details);

    @FormUrlEncoded
    @POST("tickets/")
    Observable<RemoteTicket> createTicket(@Field("message") String message);

    @FormUrlEncoded
    @POST("tickets/{ticket_id}/messages/")
    Observable<RemoteMessage> sendMessage(@Path("ticket_id") long ticketId, @Field("content") String content);

    /**
     * since is read in seconds, while RemoteTickets.getTimestamp returns milliseconds, so a value
     * taken from it must be divided by 1000 before it is passed here.
     */
    @GET("tickets/")
    Observable<RemoteTickets> getTickets(@Query("since") long since);

    /**
     * Void answers only signal completion or an error to the subscriber.
     */
    @FormUrlEncoded
    @POST("tickets/{ticket_id}/read/")
    Observable<Void> updateLastReadTime(@Path("ticket_id") long ticketId, @Field("timestamp") long timestamp);
}
