/*
 * Pings lines in named groups on a shared pool of four threads. It writes each result into the
 * line's LineInfo and into RegionManager, and calls the group's callback once after the group's
 * last line finishes. A group name stays busy from startTestGroup until its last task ends or
 * stopAll runs, and a second start under that name is dropped. Each ping resolves the address and
 * then makes up to three reachability probes.
 */
package com.melnovio.common.line.ping;

import com.melnovio.common.line.RegionManager;
import com.melnovio.common.line.entity.LineInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 单例，按分组 ping 线路地址（ICMP echo，进程无权限时由系统改用 TCP echo），结果写回线路并交给 RegionManager
 */
public class PingTester {

    /**
     * Three probes of up to one second each, so a dead line takes about three seconds after its
     * lookup.
     */
    private static final int COUNT = 3;
    private static final int TIMEOUT_MS = 1000;

    private static volatile PingTester instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    // 分组名 -> 该组未完成的任务，同名分组同一时间只跑一个
    private final Map<String, List<Future<?>>> groups = new ConcurrentHashMap<>();

    public static PingTester getInstance() {
        if (instance == null) {
            synchronized (PingTester.class) {
                if (instance == null) {
                    instance = new PingTester();
                }
            }
        }
        return instance;
    }

    private PingTester() {
    }

    public void startTestGroup(String group, List<LineInfo> lines, GroupCallback callback) {
        if (CollectionUtils.isEmpty(lines)) {
            LogUtils.w("ping startTestGroup but lines is empty group = " + group);
            return;
        }
        List<Future<?>> tasks = new CopyOnWriteArrayList<>();
        // putIfAbsent claims the name atomically, so when two starts race on one name, only one of
        // them runs.
        if (groups.putIfAbsent(group, tasks) != null) {
            LogUtils.w("ping group " + group + " not finish");
            return;
        }
        // Counts down once per finished task. With three lines, the third task to finish brings it
        // to 0.
        AtomicInteger remaining = new AtomicInteger(lines.size());
        for (LineInfo line : lines) {
            tasks.add(executor.submit(() -> {
                PingBean bean = ping(line.ipaddr);
                LogUtils.d("ping line " + line.id + " => " + bean);
                // The cast truncates, so an average of 12.7 ms is stored as 12.
                line.avgRttMs = (int) bean.getRttAvg();
                line.lost = bean.getLossRate();
                line.pingSuccess = bean.isSuccess();
                RegionManager.getInstance().recordPing(line.id, bean);
                // 最后一条完成时回调一次；stopAll 之后分组已移除，不再回调
                if (remaining.decrementAndGet() == 0 && groups.remove(group, tasks) && callback != null) {
                    callback.onAllFinished();
                }
            }));
        }
    }

    public void stopAll() {
        for (List<Future<?>> tasks : groups.values()) {
            for (Future<?> task : tasks) {
                // cancel(true) interrupts running tasks, which ping checks between probes. An
                // interrupted task still writes its result, but it makes no callback because the
                // group is already gone.
                task.cancel(true);
            }
        }
        groups.clear();
    }

    private PingBean ping(String address) {
        String ip = null;
        int received = 0;
        long totalMs = 0;
        try {
            InetAddress inet = InetAddress.getByName(address);
            ip = inet.getHostAddress();
            // Stops early once interrupted, and the probes never sent count as lost.
            for (int i = 0; i < COUNT && !Thread.currentThread().isInterrupted(); i++) {
                long start = System.nanoTime();
                if (inet.isReachable(TIMEOUT_MS)) {
                    received++;
                    totalMs += (System.nanoTime() - start) / 1000000;
                }
            }
        } catch (IOException e) {
            LogUtils.w("ping " + address + " error => " + e);
        }
        // Example: 2 of 3 replies at 30 and 50 ms give an rttAvg of 40 and a loss of (3-2)*100/3,
        // about 33.3. A failed lookup gives 0 received, 100 loss and success false.
        float rttAvg = received > 0 ? (float) totalMs / received : 0;
        return new PingBean(address, ip, rttAvg, (COUNT - received) * 100f / COUNT, received > 0);
    }

    public interface GroupCallback {
        void onAllFinished();
    }
}
