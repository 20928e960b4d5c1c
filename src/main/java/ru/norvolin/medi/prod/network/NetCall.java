package ru.norvolin.medi.prod.network;

import retrofit2.Callback;

import ru.norvolin.medi.prod.network.apiResponse.GetDataResponse;

/**
 * Gate for makeEnqueue, which receives a callback for GetDataResponse results.
 */
class NetCall {

    /**
     * Constant true, so the branch in makeEnqueue is always taken.
     */
    final Boolean missUploadData = true;

    public void makeEnqueue(Callback<GetDataResponse> responseCallback) {
        // while missUploadData is set, nothing is sent
        if (missUploadData) {
        }
    }

}
