package app;

import com.badlogic.gdx.Gdx;

import java.io.IOException;
import java.util.List;

/**
 * A conexão com o game server vista pelo fluxo de login: recebe do PackDownloader o ouvinte de progresso
 * e o endereço do game server, e faz o login do personagem guardado em GameSettings.
 */
public class Callbacks extends NetworkClient {
    private final PackDownloader loginClient;
    /** O formulário da criação em curso: as propostas de nome voltam para ele. */
    private CreateCharacterScreen form;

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
            if (progressListener != null) progressListener.showError(1, Assets.translate(settings.getLanguage(), "id_connection_to_game_server_lost"));
        }
        loginClient.disconnect();
    }

    /** Criação de personagem (game server): os campos do login mais vocação e gênero. */
    public void onCredentials(String host, int port) {
        form = (CreateCharacterScreen) game.getScreen();
        PacketWriter w = loginPacket(0x02);
        w.writeByte(settings.getVocationId());
        w.writeByte(settings.getGenderId());
        new Thread(() -> {
            try {
                connect(host, port, w.toBytes());
            } catch (IOException e) {
                disconnect();
            }
        }, "GameClient-Connect").start();
    }

    /** Nome ocupado (0x0C): as propostas sobre o formulário. Criado (0x0D): guarda o personagem e entra como um login. */
    @Override
    protected void handlePacket(int packetId, ByteStreamReader p) {
        if (packetId == 0x0C) {
            List<String> names = readStrings(p);
            disconnect();
            Gdx.app.postRunnable(() -> game.setScreen(new NameProposalScreen(game, form, names)));
            return;
        }
        if (packetId == 0x0D && settings.isCreatingAccount()) {
            settings.setCreatingAccount(false);
            Gdx.app.postRunnable(() -> {
                ConfigManager.saveCharacter(settings, settings.getUsername(), settings.getWorldNr(),
                        settings.getVocationId() == 1 ? "warrior" : "wizard", settings.getGenderId() == 2 ? "female" : "male", null);
                LoginScreen ls = new LoginScreen(game, loginClient, settings.getUsername(), settings.getWorldNr());
                game.setActiveScreen(ls);
                setProgressListener(ls);
                loginClient.disconnect();
            });
        }
        super.handlePacket(packetId, p);
    }
}
