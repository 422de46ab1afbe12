/*
 * Builds one application object that holds the five bosses and hands them out, creating it when
 * first asked for. Its constructor loads the saved state into the content type and filter bosses
 * through the state boss.
 */
package com.garmedor;

import com.garmedor.interfaces.IContentTypeBoss;

/**
 * The application: holds the bosses that look after its parts. Its state is loaded when it is
 * first used.
 */
public final class App {

    private static App instance;

    private final ContentTypeBoss contentTypeBoss = new ContentTypeBoss();
    private final FilterBoss filterBoss = new FilterBoss();
    private final JobBoss jobBoss = new JobBoss();
    private final ScriptBoss scriptBoss = new ScriptBoss();
    /**
     * Field initializers run in order, so both bosses passed here already exist.
     */
    private final StateBoss stateBoss = new StateBoss(contentTypeBoss, filterBoss);

    private App() {
        stateBoss.loadState(null);
    }

    /**
     * Synchronized, so threads asking at the same time get one shared instance.
     */
    public static synchronized App instance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public IContentTypeBoss contentTypeBoss() {
        return contentTypeBoss;
    }

    public FilterBoss filterBoss() {
        return filterBoss;
    }

    public JobBoss jobBoss() {
        return jobBoss;
    }

    public ScriptBoss scriptBoss() {
        return scriptBoss;
    }

    public StateBoss stateBoss() {
        return stateBoss;
    }
}
