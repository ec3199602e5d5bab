/*
 * Runs line availability tests in groups and checks whether the network works through the app's
 * proxy. startTestGroup registers a GroupTask counting its lines, then starts a TCP or WebSocket
 * probe for each line, plus a UDP ping where the line has a udping port. Each probe posts an
 * AvailableEvent, which onAvailableResult receives on the main thread to count down the group and
 * fire its callback at zero. checkNetwork and loadRecommendLine fill badLineIds, which isBadLine
 * reads, and stopAll stops every running probe and forgets all groups.
 */
package com.melnovio.common.line.available;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.DeviceInfoUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.thread.ThreadUtils;
import com.melnovio.common.app.AppAdController;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.ping.PingTester;
import com.melnovio.common.report.TikReport;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * 单例，线路可用性检查，socket 可用性检查
 */
public class LineTester {

    public static final int DEFAULT_TIMEOUT_MS = 2000;

    // 单例实现
    private static volatile LineTester instance;

    final String tag = LineTester.class.getSimpleName(); //tag

    private ExecutorService executor;

    // 这个是 tag->GroupTask 的映射
    // 当最后一个线路测试完成的时候
    // 删除这个对应关系
    private Map<String, GroupTask> groupTasks;
    /**
     * Every started probe is added here. Only probes that post an AvailableEvent are removed in
     * onAvailableResult, and stopAll clears the rest.
     */
    private List<AbstractAvailable> runningTests; // 存储 作为被观察者

    /**
     * 存放坏的测速线路id
     */
    private List<Integer> badLineIds;
    private OkHttpClient directClient;
    private OkHttpClient vpnClient;

    /**
     * Preference key that holds the last RecommendRecord as JSON.
     */
    final private String recommendTimeKey = "SHARES_KEY_RECOMMEND_TIME";

    public static
    LineTester getInstance() {
        if (instance == null) {
            synchronized (LineTester.class) {
                if (instance == null) {
                    instance = new LineTester();
                }
            }
        }
        return instance;
    }

    private
    LineTester() {
        // Registering here makes onAvailableResult receive every AvailableEvent posted after the
        // first getInstance call.
        EventBus.getDefault().register(this);
        //CPU 的数量
        int cpuNum = Runtime.getRuntime().availableProcessors();
        //核心池大小
        int corePoolSize = cpuNum + 1;
        //最大线程池的大小
        int maxPoolSize = cpuNum * 2 + 1;
        //保活时间
        int aliveTime = 10;
        //线程池的任务队列,这里的128是表示队列的容量
        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(128);
        //线程工厂，就是单纯的创建新的线程而已
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "PingTask #" + count.getAndIncrement());
            }
        };

        // On a 4-core device this gives 5 core threads and at most 9, and idle extra threads end
        // after 10 seconds. Threads beyond the core are created only once the 128-slot queue is
        // full. When all threads and the queue are busy, DiscardOldestPolicy drops the oldest
        // queued task to make room.
        executor = new ThreadPoolExecutor(corePoolSize,
                maxPoolSize,
                aliveTime,
                TimeUnit.SECONDS,
                workQueue,
                threadFactory,
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
        groupTasks = new ConcurrentHashMap<>();
        runningTests = new CopyOnWriteArrayList<>();
        badLineIds = new CopyOnWriteArrayList<>();
    }

    private OkHttpClient getDirectClient() {
        // Built on the first WebSocket probe with 2 second connect and read timeouts, then reused.
        if (directClient == null) {
            OkHttpClient.Builder testBuilder = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(2, TimeUnit.SECONDS);

            directClient = testBuilder.build();
        }
        return directClient;
    }

    /**
     * 保存推荐线路的id和时间到本地，之后可以过滤连接出错的线路
     */
    public void saveRecommendLine(int lineId) {
        LogUtils.i("recommend");
        RecommendRecord recommendRecord = new RecommendRecord(lineId, System.currentTimeMillis());
        // 覆盖原来的
        PrefsUtils.put(recommendTimeKey, JsonUtils.toJson(recommendRecord));
    }

    /**
     * 测试virpn是否可用的OkhttpClient
     */
    @NotNull
    protected OkHttpClient createVpnClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS);
        // 系统版本必须大于等于24
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            if(!ConnectManager.getInstance().isVpnMode()) {
                LogUtils.i("support vpn");
                builder.proxy(new Proxy(Proxy.Type.SOCKS,
                        new InetSocketAddress("127.0.0.1", AppAdController.getInstance().getProxyPort())));
            }

        }

        vpnClient = builder.build();
        return vpnClient;
    }

    // 处理结果的回调函数
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAvailableResult(AvailableEvent event) {
        // The count goes down before the source is removed. Both steps run on the main thread, so
        // only one thread at a time changes group counts.
        handleAvailableResult(event);
        // 将结果源已经结束了这个对象的生命
        runningTests.remove(event.source);
    }

    // 不想指定 groupName
    public void startTest(List<LineInfo> lines, PingTester.GroupCallback callback) {
        // Uses the fixed group name "allLines", so a second call while that group is still running
        // is ignored.
        startTestGroup("allLines", lines, callback);
    }

    /**
     * 通过对线路分组，全部测试完成后统一回调
     */
    public void startTestGroup(@NonNull String tag, List<LineInfo> lines, PingTester.GroupCallback callback) {
        // No test runs while a VPN-mode connection is up. Neither this return nor the empty-list
        // return calls the callback.
        if (ConnectManager.getInstance().isConnected() && ConnectManager.getInstance().isVpnMode()) {
            LogUtils.w(this.tag, "startTestGroup but is Connected");
            return;
        }
        if (CollectionUtils.isEmpty(lines)) {
            LogUtils.w(this.tag, "startTestGroup but Lines is empty groupName = " + tag);
            return;
        }
        // A group name can run only once at a time. A repeat with the same tag starts nothing, and
        // its callback is never called.
        if(groupTasks.get(tag) != null) {
            LogUtils.w(this.tag, String.format("startTestGroup same groupName %s not finish ", tag));
            return;
        }
        LogUtils.i(this.tag, String.format("startTestGroup groupName %s ping size = %d ", tag, lines.size()));

        // remaining starts at the line count because each line starts one probe that posts an
        // AvailableEvent, while UDP pings post none.
        groupTasks.put(tag, new GroupTask(lines, callback, lines.size()));

        // Lines without cached results are started first, and lines with cached results follow.
        List<LineInfo> alreadyPingedLines = new ArrayList<>();
        // 开始对所有线路逐个 ping
        for (LineInfo line: lines) {
            if(!line.hasTestCache) {
                startLineTest(tag,line);
            } else {
                alreadyPingedLines.add(line);
            }
        }

        for (LineInfo line : alreadyPingedLines) {
            startLineTest(tag,line);
        }
    }

    /**
     * 如果刚加载进程的时候，有线路连接出错，则忽略该线路
     */
    public void loadRecommendLine() {
        String recommend = PrefsUtils.get(recommendTimeKey, "");
        RecommendRecord recommendRecord = JsonUtils.fromJson(recommend, RecommendRecord.class);
        if(recommendRecord != null) {
            LogUtils.i("last recommendLine ip is => " + recommendRecord.lineId);
            // 5分钟内有效
            if(System.currentTimeMillis() - recommendRecord.time < 5*60*1000)  {
                badLineIds.add(recommendRecord.lineId);
                LogUtils.w("add  " + recommendRecord.lineId + " to bad lines");
            }
        }
    }

    /**
     * 测试某条线路的tcp与udp可用性
     */
    private void startLineTest(@NonNull String tag, LineInfo line) {
        AbstractAvailable available;

        // WebSocket probing needs both the line's support and a non-empty sswURL. Otherwise a TCP
        // probe runs on the shared executor.
        if(line.supportWs() && !TextUtils.isEmpty(line.sswURL)){
            available = new WebSocketAvailable(line, tag, getDirectClient());
        } else {
            available = new TcpAvailable(line, tag, executor);
        }
        available.start();

        runningTests.add(available);
        // The UDP ping runs alongside the availability probe, and only when udpingPort is
        // positive.
        if(line.udpingPort > 0) {
            AbstractAvailable udpingAvailable = new UdpAvailable(line, tag, executor);
            udpingAvailable.start();
            runningTests.add(udpingAvailable);
        }
    }

    private void handleAvailableResult(AvailableEvent event) {
        // No group is found after stopAll cleared it or when the name was never registered, and
        // the event then changes no count.
        GroupTask gt = groupTasks.get(event.groupName);
        if(gt != null) {
            gt.remaining--;
            // A group of 3 lines goes 3, 2, 1, 0 over three events. The third event fires
            // onAllFinished and removes the group, which frees the name for a new startTestGroup.
            if(gt.remaining == 0) {
                if(gt.callback != null)
                    gt.callback.onAllFinished();
                groupTasks.remove(event.groupName);
            }
        } else {
            groupTasks.remove(event.groupName);
        }
    }

    // 外部调用这个就行了
    public void stopAll() {
        for (AbstractAvailable available : runningTests) {
            if(available != null){
                available.stop();
            }
        }
        // Groups still counting down are dropped, so their onAllFinished is never called, and
        // events that arrive later find no group.
        runningTests.clear();
        groupTasks.clear();
    }

    public boolean isBadLine(int id) {
        // The int is boxed, so contains searches by value.
        return badLineIds.contains(id);
    }

    public void checkNetwork(CheckCallback callback) {
        long delayMillis = 2 * 1000;
        // A report upload is scheduled 5 seconds out, apart from the check below.
        ThreadUtils.executeDelayed(() -> TikReport.getInstance().builder().startUploadPackage().build().report(), 5000);

        ThreadUtils.executeDelayed(new Runnable() {
            @Override public void run() {
                OkHttpClient testClient = null;
                String checkUrl = AppAdController.getInstance().getConfig().connect_check_url;
                try {
                    // When isLollipopOrLater holds and the API is below 24, the check is skipped
                    // with code -1 and no request is sent.
                    if (DeviceInfoUtils.isLollipopOrLater() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        if (callback != null) {
                            LogUtils.i("api not allow ignore ");
                            callback.onResult(-1, "api not allow ignore", 0, "0");
                        }
                    } else {
                        testClient = createVpnClient();

                        Request okRequest = new Request.Builder()
                                .url(checkUrl)
                                .addHeader("Accept-Encoding", "identity")
                                .get()
                                .build();

                        // 同步请求
                        Response response = testClient.newCall(okRequest).execute();

                        LogUtils.i("response = " + response);
                        String length = "";

                        if (response.networkResponse() != null) {
                            // networkResponse is null when no network response was received, and
                            // the length then falls back to the body.
                            length = response.networkResponse().header("Content-Length");
                        }

                        if (TextUtils.isEmpty(length) && response.body() != null) {
                            // This fallback counts characters of the decoded body.
                            length = String.valueOf(response.body().string().length());

                        }
                        response.close();

                        // Time from sending the request to receiving the response headers, in
                        // milliseconds. For example, sent at 1000 and received at 1350 gives 350.
                        long timeOnline = (response.receivedResponseAtMillis() - response.sentRequestAtMillis());

                        LogUtils.i("connect google success");
                        if (callback != null) {
                            callback.onResult(1, null, timeOnline, length);
                        }
                    }

                } catch (Exception e) {
                    LogUtils.w("checkNet Exception error = > " + e);

                    // Any failure, including a timeout, marks the line currently connected as bad
                    // for isBadLine.
                    if (ConnectManager.getInstance().getCurrentLine() != null) {
                        int id = ConnectManager.getInstance().getCurrentLine().lineID;
                        LogUtils.w("add bad line id = > " + id);
                        badLineIds.add(id);
                    }
                    if (callback != null) {
                        callback.onResult(0, e.getMessage(), 0, "0");
                    }
                } finally {
                    LogUtils.i("check available finally set GtsBypass");
                    // Runs after success or failure. While connected in VPN mode, the process is
                    // bound again to Wi-Fi or mobile data so its own sockets skip the VPN.
                    if (ConnectManager.getInstance().isConnected() && ConnectManager.getInstance().isVpnMode()) {
                        NetworkBinder.getInstance().bypassProcessNetwork();
                    }
                }
            }
        },delayMillis);
    }

    // 检查网络访问的回调
    public interface CheckCallback {
        /**
         * resultCode is 1 on success with timeOnline and len, 0 on failure with the exception
         * message, and -1 when the check was skipped. In the last two cases len is "0".
         */
        void onResult(int resultCode, String msg, long timeOnline, String len);
    }

    // 分组对象，区分某次测试
    private static class GroupTask {
        List<LineInfo> lines;
        PingTester.GroupCallback callback;
        /**
         * Lines whose availability result has not yet arrived. Only handleAvailableResult changes
         * it, on the main thread.
         */
        int remaining;

        GroupTask(List<LineInfo> lines, PingTester.GroupCallback callback, int remaining) {
            this.lines = lines;
            this.callback = callback;
            this.remaining = remaining;
        }
    }
}
