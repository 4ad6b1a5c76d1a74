/*
 * Declares the Retrofit interface for the Assrt subtitle API. It has a search call that takes a
 * token, a query, filter flags, a count and a position, and a detail call that looks up one
 * subtitle id. Both return SubtitleResponse.
 */
package cn.valvonex.player2.provider.assrt;

import cn.valvonex.player2.provider.assrt.entity.SubtitleResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface AssrtApiService {
    @GET("sub/search")
    Call<SubtitleResponse> searchSubtitles(
            @Query("token") String token,
            @Query("q") String resName,
            @Query("filelist") int fetchFileList,
            @Query("is_file") int onlyFileQuery,
            @Query("no_muxer") int noMuxer,
            @Query("cnt") int count,
            @Query("pos") int sortPos
    );

    @GET("sub/detail")
    Call<SubtitleResponse> getSubtitleDetail(
            @Query("token") String token,
            @Query("id") String subId
    );
}
