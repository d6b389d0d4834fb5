/*
 * Moves event storage, uploads and config loading onto one background worker, so callers return at
 * once. init builds a single daemon worker with a 200-slot queue, creates the shared EventConfig
 * and queues its first load. Each later save or send wraps an EventStore call in a Runnable on
 * that worker and discards its errors. EventConfig.applyConfig copies remote settings into the
 * trackClosed and agentClosed flags, which gate the public methods. It also registers tasks with
 * TaskScheduler whose triggers call back into sendTrackEvents, sendAgentEvents and flushEvents.
 */
package com.velvatra.core.event;

import com.velvatra.core.sdk.SdkCore;
import com.velvatra.core.flush.EventFlusher;
import com.velvatra.core.log.Logger;
import com.velvatra.core.executor.TaskExecutor;
import com.velvatra.core.config.RemoteConfig;
import com.velvatra.core.model.AgentEvent;
import com.velvatra.core.model.TrackEvent;
import com.velvatra.core.store.EventStore;
import com.varbto.utils.api.MediationUtilsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EventManager {

    private static final String TAG     = "a";
    /**
     * Both flags start false, so saves and sends are accepted until a loaded RemoteConfig sets
     * them.
     */
    private boolean agentClosed;
    private boolean trackClosed;
    private boolean initialized;
    /**
     * Limits startAnrMonitoring to one registration per manager, even when applyConfig runs again.
     */
    private boolean anrInitialized;

    /**
     * Static but assigned only in init, so getEventConfig returns null until init has run.
     */
    private static EventConfig config;
    private TaskExecutor executor;
    private static volatile EventManager instance = null;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the synchronized block stops two threads from each creating one.
     */
    public static EventManager getInstance() {
        if (instance == null) {
            synchronized (EventManager.class) {
                if (instance == null) {
                    instance = new EventManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once when tracks are closed or the event is null. Otherwise the save runs later
     * on the worker, and any exception from EventStore is dropped. Relies on init having created
     * the executor.
     */
    public void saveTrack(final int type, final TrackEvent trackEvent) {
        if (trackClosed || trackEvent == null) {
            return;
        }
        executor.execute(new Runnable() {
            public void run() {
                try {
                    Logger.log(TAG, "savetrack");
                    EventStore.getInstance().saveTrack(type, trackEvent);
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Agent counterpart of saveTrack, gated by agentClosed instead of trackClosed.
     */
    public void saveAgent(final AgentEvent agentEvent) {
        if (agentClosed || agentEvent == null) {
            return;
        }

        executor.execute(new Runnable() {
            public void run() {
                try {
                    Logger.log(TAG, "saveagent");
                    EventStore.getInstance().saveAgent(agentEvent);
                } catch (Throwable e) {
                }

            }
        });
    }

    /**
     * The only method here that checks for a missing executor, so a call before init is ignored
     * without error.
     */
    public void execute(Runnable runnable) {
        Executor taskExecutor = executor;
        if (taskExecutor == null) {
            return;
        }
        taskExecutor.execute(runnable);
    }

    /**
     * The flag is set before any work, so a second call returns even if the first threw later. It
     * is never reset, so init after shutdownExecutor does not build a new executor.
     */
    public void init() {
        if (initialized) {
            return;
        }

        initialized = true;
        // One core and one maximum thread run queued tasks one at a time. The queue is bounded at
        // 200, and with DiscardPolicy a task submitted while it is full is dropped without an
        // error. The daemon flag keeps this thread from holding the process open.
        executor = new TaskExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(200), new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "MC-Single-Task-Processor");
                thread.setDaemon(true);
                return thread;
            }
        }, new ThreadPoolExecutor.DiscardPolicy());
        Logger.log(TAG, "event init");
        // Created before the load is queued, so the Runnable below always finds a config to apply.
        config = new EventConfig();

        // The first load passes false, so it schedules tasks but does not trigger sendAllEvents.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadConfig(false);
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * check becomes applyConfig's isReload; true also queues a sendAllEvents once the settings are
     * applied.
     */
    public void loadConfig(boolean check) {
        config.applyConfig(check);
    }

    /**
     * Registers ANR monitoring once with a fixed 5000 ms value. The callee receives trackError
     * before agentError, the reverse of this method's parameter order.
     */
    private void startAnrMonitoring(boolean agentError, boolean trackError) {
        if (anrInitialized) {
            return;
        }

        anrInitialized = true;
        MediationUtilsManager.getInstance(SdkCore.getInstance().getContext()).registerAnrSdk(0);
        MediationUtilsManager.getInstance(SdkCore.getInstance().getContext()).initAnrMonitoring(5000L, trackError, agentError);

    }

    /**
     * putAll copies every source entry into the target, so matching keys are replaced and keys
     * missing from source stay. Example: target {a:[1]} with source {a:[2], b:[3]} gives {a:[2],
     * b:[3]}. A later source {b:[4]} then gives {a:[2], b:[4]}. A null source leaves the target
     * unchanged.
     */
    private void mergeRules(Map<String, List<Integer>> target, Map<String, List<Integer>> source) {
        if (source == null) {
            return;
        }
        target.putAll(source);
    }

    /**
     * The closed flag is read on the caller's thread at call time, not when the task runs. A send
     * queued just before a reload closes tracks therefore still runs.
     */
    public void sendTrackEvents(final boolean onDestroy) {
        if (trackClosed) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EventStore.getInstance().sendTrackEvents(onDestroy);
                } catch (Throwable e) {

                }

            }
        });
    }

    /**
     * Agent counterpart of sendTrackEvents, gated by agentClosed.
     */
    public void sendAgentEvents(final boolean onDestroy) {
        if (agentClosed) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EventStore.getInstance().sendAgentEvents(onDestroy);
                } catch (Throwable e) {

                }
            }
        });
    }

    public boolean isAgentClosed() {
        return agentClosed;
    }

    public boolean isTrackClosed() {
        return trackClosed;
    }

    /**
     * Not gated by either closed flag. Unlike the other tasks, a failure here is printed rather
     * than silently dropped.
     */
    public void flushEvents() {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    new EventFlusher().flush();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads both flags on the worker when the task runs, so it reflects the flags at run time
     * rather than at submission.
     */
    public void sendAllEvents() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.log(TAG, "timer send all event isTrackClose:" + trackClosed + " isAgentEvent:" + agentClosed);
                    if (!trackClosed) {
                        EventStore.getInstance().sendTrackEvents(false);
                    }

                    if (!agentClosed) {
                        EventStore.getInstance().sendAgentEvents(false);
                    }
                } catch (Throwable e) {

                }

            }
        });
    }

    /**
     * Blocks the caller for up to 60 seconds while queued tasks finish; if they do not, running
     * tasks are interrupted with shutdownNow. After an interrupted wait, re-setting the interrupt
     * flag lets the caller's thread still see the interruption. A second call returns early once
     * the executor is shut down.
     */
    public void shutdownExecutor() {
        ExecutorService taskExecutor = executor;
        if (taskExecutor == null || taskExecutor.isShutdown()) {
            return;
        }
        executor.shutdown();
        try {
            if (!executor.awaitTermination(60L, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public EventConfig getEventConfig() {
        return config;
    }


    /**
     * Holds the last applied remote settings. As a non-static inner class, it writes straight into
     * the manager's closed flags and calls its send methods.
     */
    public class EventConfig {
        private int sampleRate;
        private long trackInterval;
        private long agentInterval;
        private long trackLimit;
        private long agentLimit;
        private int anrMode;
        private int anrFlag;
        private int anrSwitch;

        private Map<String, List<Integer>> sceneRules   = new HashMap<String, List<Integer>>();
        private Map<String, List<Integer>> filterRules  = new HashMap<String, List<Integer>>();
        private Map<String, List<Integer>> blockRules   = new HashMap<String, List<Integer>>();
        private Map<String, List<Integer>> sampleRules  = new HashMap<String, List<Integer>>();


        /**
         * A successful applyConfig overwrites whatever these setters stored with values from
         * RemoteConfig.
         */
        public int getAnrSwitch() {
            return anrSwitch;
        }

        public void setAnrSwitch(int anrSwitch) {
            this.anrSwitch = anrSwitch;
        }

        /**
         * A null RemoteConfig leaves every field untouched, including the closed flags. An
         * exception inside the try stops the rest of the update. Earlier fields may then already
         * hold new values while no tasks are rescheduled.
         */
        public void applyConfig(boolean isReload) {
            RemoteConfig config = SdkCore.getInstance().getRemoteConfig();
            Logger.log(TAG, "initEventConfig");
            if (config != null) {
                try {
                    // a switch value of 1 keeps the channel open
                    trackClosed = config.getTrackSwitch() != 1;
                    agentClosed  = config.getAgentSwitch() != 1;

                    sampleRate      =   config.getSampleRate();
                    trackInterval   =   config.getTrackInterval();
                    // Zero is replaced with 50, so a remote interval of 0 is stored as 50 while 30
                    // stays 30. The limits and ANR values keep zero as read.
                    trackInterval   =   trackInterval == 0 ? 50 : trackInterval;
                    agentInterval   =   config.getAgentInterval();
                    agentInterval   =   agentInterval == 0 ? 50 : agentInterval;
                    trackLimit      =   config.getTrackLimit();
                    agentLimit      =   config.getAgentLimit();
                    anrMode         =   config.getAnrMode();
                    anrFlag         =   config.getAnrFlag();
                    anrSwitch       =   config.getAnrSwitch();
                    mergeRules(sceneRules,      config.getSceneRules());
                    mergeRules(filterRules,     config.getFilterRules());
                    mergeRules(blockRules,      config.getBlockRules());
                    mergeRules(sampleRules,     config.getSampleRules());

                    // Keyed by fixed names. A closed channel simply has no entry, and the map is
                    // passed to schedule even when it is empty.
                    HashMap<String, TaskScheduler.Task> tasks = new HashMap<String, TaskScheduler.Task>();
                    if (!trackClosed) {
                        // The track task is built from trackLimit, not trackInterval; when
                        // triggered, it queues a track upload.
                        tasks.put("tk", new TaskScheduler.Task(trackLimit, new TaskScheduler.TaskCallback() {
                            @Override
                            public void onTrigger() {
                                sendTrackEvents(false);
                            }
                        }));
                    }

                    if (!agentClosed) {
                        tasks.put("da", new TaskScheduler.Task(agentLimit, new TaskScheduler.TaskCallback() {
                            @Override
                            public void onTrigger() {
                                sendAgentEvents(false);
                            }
                        }));
                    }

                    // Only mode 1 starts monitoring, so the first argument is always true here,
                    // and anrFlag 1 sets the second. If registration throws, the anr task is
                    // skipped, but the track and agent tasks are still scheduled.
                    if (anrMode == 1) {
                        try {
                            startAnrMonitoring(anrMode == 1, anrFlag == 1);
                            tasks.put("anr", new TaskScheduler.Task(0, new TaskScheduler.TaskCallback() {
                                @Override
                                public void onTrigger() {
                                    flushEvents();
                                }
                            }));
                        } catch (Throwable e) {
                        }
                    }
                    // Runs after every field and flag is updated, so callbacks triggered from here
                    // see the new values.
                    TaskScheduler.getInstance().schedule(tasks);
                    // Only a reload sends stored events at once; the first load from init does
                    // not.
                    if (isReload) {
                        sendAllEvents();
                    }
                } catch (Throwable e) {
                }
            }
        }

        public int getAnrFlag() {
            return anrFlag;
        }

        public void setAnrFlag(int anrFlag) {
            this.anrFlag = anrFlag;
        }

        public int getAnrMode() {
            return anrMode;
        }

        public void setAnrMode(int anrMode) {
            this.anrMode = anrMode;
        }

        /**
         * These getters return the live maps, not copies, so callers see later merges and any
         * change a caller makes affects this config.
         */
        public Map<String, List<Integer>> getSampleRules() {
            return sampleRules;
        }

        public Map<String, List<Integer>> getFilterRules() {
            return filterRules;
        }

        public long getAgentInterval() {
            return agentInterval;
        }

        public Map<String, List<Integer>> getBlockRules() {
            return blockRules;
        }

        public Map<String, List<Integer>> getSceneRules() {
            return sceneRules;
        }

        public long getTrackInterval() {
            return trackInterval;
        }

        public int getSampleRate() {
            return sampleRate;
        }


    }
}
