/*
 * Task event sink, implemented by AdminLogService under the admin profile and CompLogService under
 * the company profile.
 */
package com.zd.dockerceping.service;

public interface LogService {

    void trace(String log);

    void error(String log);

    void needAuth(String log);

    void authOk(String log);

    void progress(String log);

    String userMsg();

    void info(String log);

    void wrong(String log);

    void doneSimple(String log);

    void doneFull(String log);

}
