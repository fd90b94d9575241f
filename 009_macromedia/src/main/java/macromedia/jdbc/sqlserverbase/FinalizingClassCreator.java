package macromedia.jdbc.sqlserverbase;

/**
 * The default class creator (ConnectionFactory picks it unless
 * -DDDTEK.includeFinalizers=false): the same objects as DefaultClassCreator;
 * the connections it makes are closed when they are collected unclosed.
 */
public class FinalizingClassCreator extends DefaultClassCreator {

    @Override
    public BaseConnection newConnection() {
        return new BaseConnection() {
            @Override
            @SuppressWarnings("deprecation")
            protected void finalize() throws Throwable {
                try {
                    if (!isClosed()) {
                        close();
                    }
                } finally {
                    super.finalize();
                }
            }
        };
    }
}
