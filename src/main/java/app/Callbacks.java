package app;

import java.io.IOException;

/**
 * A conexão com o game server vista pelo fluxo de login: recebe do PackDownloader o ouvinte de progresso
 * e o endereço do game server, e faz o login do personagem guardado em GameSettings.
 */
public class Callbacks extends NetworkClient {
    private final PackDownloader loginClient;

    public Callbacks(GameSettings settings, MainGame game, PackDownloader loginClient) {
        super(settings, game);
        this.loginClient = loginClient;
    }

    public void setProgressListener(DisplayListener listener) {
        this.progressListener = listener;
    }

    /** Troca planejada: o login server deixa de falar com a tela antes de fechar. */
    public void connectToGameServer(String host, int port) {
        loginClient.setProgressListener(null);
        try {
            connect(host, port, loginPacket(0x01).toBytes());
        } catch (IOException e) {
            disconnect();
            if (progressListener != null) progressListener.setLabelColorAt(1, Assets.translate(settings.getLanguage(), "id_connection_to_game_server_lost"));
        }
        loginClient.disconnect();
    }

    /** Criação de personagem (game server): os campos do login mais vocação e gênero. */
    public void onCredentials(String host, int port) {
        PacketWriter w = loginPacket(0x02);
        w.writeByte(settings.getMapWidth());
        w.writeByte(settings.getMapHeight());
        new Thread(() -> {
            try {
                connect(host, port, w.toBytes());
            } catch (IOException e) {
                disconnect();
            }
        }, "GameClient-Connect").start();
    }
}
