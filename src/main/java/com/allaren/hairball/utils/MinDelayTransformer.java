/*
 * An RxJava 1 transformer that makes a stream take at least a given time from subscription before
 * its items or errors reach downstream, by sleeping the emitting thread for the part of the delay
 * that is left.
 */
package com.allaren.hairball.utils;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.allaren.base.util.ObservableTransformers;

import java.net.UnknownHostException;

import rx.Observable;

public class MinDelayTransformer extends ObservableTransformers
{

	@NonNull
	public static <T> Observable.Transformer<T, T> applyMinDelay(final long minDelay)
	{
		return new Observable.Transformer<T, T>()
		{
			// Shared by every stream this transformer instance is applied to; each new
			// subscription resets it.
			long startTime;

			@Override
			public Observable<T> call(Observable<T> observable)
			{
				return observable
						.doOnSubscribe(() ->
						{
							startTime = System.currentTimeMillis();
						})
						.<T>doOnNext(o ->
						{
							waitRemainingDelay(startTime, minDelay);
						})
						.doOnError(e ->
						{
							// Unknown-host errors pass straight through without waiting.
							if (!(e instanceof UnknownHostException))
							{
								waitRemainingDelay(startTime, minDelay);
							}
						});
			}
		};
	}

	private static void waitRemainingDelay(long start, long delay) {
		// The main thread is never put to sleep; with minDelay 500 and 200 ms elapsed the thread
		// sleeps 300 ms, and later items find the time already passed.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			long elapsedTime = System.currentTimeMillis() - start;
			if (elapsedTime < delay) {
				try {
					Thread.sleep(delay - elapsedTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
