package app.logging;

import logging.Logger;

/**
 * A source of log entries: a server or a form mapping.
 */
public interface LogContext {

    Logger getLogger();
}
