/*
 * Unwraps a Response into its data or throws the exception type that ErrorHandlingSubscriber
 * reacts to. A null response, an installed version below the server's minimum, listed error codes
 * and any other non-ok reply each become a different exception.
 */
package com.allaren.hairball.network.util;

import com.allaren.hairball.App;
import com.allaren.hairball.network.exception.ApiException;
import com.allaren.hairball.network.exception.MessageException;
import com.allaren.hairball.network.exception.ServerException;
import com.allaren.hairball.network.model.Response;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.VersionUpdateHelper;

import rx.functions.Func1;

public class ResponseTransformer<T> implements Func1<Response<T>, T>
{

    @Override
    public T call(Response<T> result)
    {
        return extractData(result);
    }

    public T extractData(Response<T> response)
    {
        if (response == null)
            throw new ServerException(-100, "数据异常");

        int lowestVersionCode = VersionUpdateHelper.parseVersionCode(response.getAndroidLowest());
        int currentVersionCode = AppUtils.getVersionCode(App.appContext);
        // The version check runs before the code check, so an outdated app fails even on an ok
        // reply.
        if (lowestVersionCode > currentVersionCode)
            throw new MessageException(lowestVersionCode, "");

        int code = response.getCode();

        // These codes become ApiException, which the subscriber maps to login, password and
        // verification-code messages.
        if (code == 212
                || code == 213
                || code == 219
                || code == 220
                || code == 218
                || code == 401)
        {
            throw new ApiException(code, response.getInfo());
        }

        if (!response.isOk())
            throw new ServerException(code, response.getInfo());
        else
            return response.getData();
    }
}
