package com.melnovio.common.connect.g;

/**
 * EventBus events of a connection.
 */
public class ConnectEvents {

    public static class ConnectErrorEvent {
        public final String msg;

        public ConnectErrorEvent(String msg) {
            this.msg = msg;
        }
    }

    public static class ConnectedEvent {
    }

    public static class DisconnectedEvent {
    }

    /**
     * Progress text to show while connecting.
     */
    public static class ProcessEvent {
        public final String process;

        public ProcessEvent(String process) {
            this.process = process;
        }
    }

    /**
     * A raw Constants.State value from the service.
     */
    public static class VpnProcessEvent {
        public final int status;

        public VpnProcessEvent(int status) {
            this.status = status;
        }
    }
}
