package com.qihoo.kidwatch.logger;

/**
 * The logger service's binder interface, handed out by the logger app's content provider.
 */
interface IQihooLoggerService {
    int generalLogMessage(String tag, String info);
    int recordQihooBehavior(int behavior, int start);
}
