/*
 * Builds and drives the in-game chat window and the side buttons of a scene2d HUD, with three chat
 * channels (local, private, guild) that share one scrolling message table and one text field. Tab
 * clicks set the channel, refreshMessageList redraws that channel's history, and
 * focusInput/unfocusInput open or close the input layer (chatStack). The shared flags channel,
 * expectingName, lastMessage and closed decide the placeholder text, whether the private-chat
 * header shows and what Enter does. buildChatWindow must run before any other chat method, because
 * they dereference the widgets it creates.
 */
package jtme.game.screens;

import app.Avatar;
import app.Callbacks;
import app.GameSettings;
import app.GameUtils;
import app.PlayerRenderer;
import app.Assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import java.util.ArrayList;
import java.util.List;

import jtme.game.ui.GameMenuOverlay;

public class GameUI {

    /**
     * Selects which history list refreshMessageList shows and which send path Enter takes in the
     * chatInput key listener.
     */
    enum ChatChannel { LOCAL, PRIVATE, GUILD }

    /**
     * Supplies the language for every translated string, the username prefixed to sent lines and
     * the pixel size of the side buttons.
     */
    final GameSettings player;
    final Stage stage;
    /**
     * Outbound path: chat text goes through sendLocalChat or sendChatTo, and menu and button
     * clicks go through sendAction.
     */
    final Callbacks connection;
    private final Image backdrop;
    /**
     * Receives each local message sent from this window, along with the sender's username.
     */
    final PlayerRenderer chatLog;
    private final java.util.Map<Integer, Avatar> slotItems;
    final com.badlogic.gdx.scenes.scene2d.ui.Stack[] slotStacks = new com.badlogic.gdx.scenes.scene2d.ui.Stack[7];
    private final Image[] slotImages      = new Image[7];
    private final com.badlogic.gdx.scenes.scene2d.utils.Drawable[] defaultSkillDown = new com.badlogic.gdx.scenes.scene2d.utils.Drawable[2];
    private static final float BUTTON_SIZE = 30f;
    private static final float CHAT_WIDTH = 50f;
    private static final float PADDING = 10f;
    private static final float BORDER_WIDTH = 1f;
    private static final float ROW_SPACING = 20f;
    private static final float LINE_WIDTH = 1f;
    private static final float FOCUS_BORDER = 1f;
    private static final float OUTLINE_WIDTH = 1f;
    private Image borderImage3;
    private final float statusbarWidth = Assets.statusbarMonster.getWidth();
    private final float monsterBarHeight = Assets.statusbarMonster.getHeight();
    private static final float MARGIN = 5f;
    float dragStartX;
    private ImageButton zoomInButton, zoomOutButton, chatToggleButton;
    Group chatGroup;

    private Image anchorImage2;
    ImageButton chatTabButton, guildTabButton, centerButton;
    private ScrollPane chatScroll;
    private Table chatTable;
    /**
     * Starts as LOCAL to match chatTabButton, which buildChatWindow checks first.
     */
    ChatChannel channel = ChatChannel.LOCAL;
    /**
     * One history per channel; refreshMessageList copies the current channel's list into chatTable
     * line by line.
     */
    private final List<String> localMessages   = new ArrayList<>();
    private final List<String> privateMessages = new ArrayList<>();
    private final List<String> guildMessages   = new ArrayList<>();
    TextField chatInput;
    /**
     * Swapped on keyboard focus by the FocusListener; updateFontStyles may replace both with
     * copies that use a different font.
     */
    TextField.TextFieldStyle idleInputStyle, activeInputStyle;
    /**
     * In the PRIVATE channel, true means the next Enter takes the typed text as the recipient's
     * name instead of sending it.
     */
    boolean expectingName = false;
    /**
     * Holds the private-chat recipient's name, not a message text; it is null until a name is
     * entered or openPrivateChat sets one.
     */
    String lastMessage = null;
    Label channelLabel;
    Container<Label> channelHeader;
    /**
     * Layers the text field under the placeholder label; whether it is visible is what the other
     * methods treat as the input being open.
     */
    Stack chatStack;

    private Label placeholderLabel;
    private Container<Label> chatHeaderContainer;
    /**
     * Set true by focusInput and openPrivateChat, false by unfocusInput, and saved by hideChat
     * from chatStack's visibility, so showChat can reopen the input in the state it was left in.
     */
    private boolean closed = false;

    /**
     * Immutable holder pairing a flag with a count.
     */
    static class BoolIntPair {
        final boolean enabled;
        final int count;
        BoolIntPair(boolean e, int c) { enabled = e; count = c; }
    }

    /**
     * Creates every chat widget, wires their listeners and adds the hidden group to the stage;
     * stage and player must already be set.
     */
    private void buildChatWindow() {
        // === Root Group && AnchorImage2
        chatGroup = new Group();
        // The group must receive touches so the click-outside listener at the end of this method
        // can toggle the input.
        chatGroup.setTouchable(Touchable.enabled);

        NinePatchDrawable backdrop_chat = new NinePatchDrawable(Assets.backdrop_chat);
        anchorImage2 = new Image(backdrop_chat);
        chatGroup.addActor(anchorImage2);

        // === etiqueta custom no cabeçalho
        channelLabel = new Label("",
            new Label.LabelStyle(Assets.font, Color.WHITE));
        channelLabel.setAlignment(Align.left);

        // usa a sua imagem de fundo para o header
        NinePatchDrawable bg = new NinePatchDrawable(Assets.goldplatinum_status);
        channelHeader = new Container<>(channelLabel);
        channelHeader.setBackground(bg);
        channelHeader.pad(4, 8, 4, 8);
        // chatStack is still null at this point, so the computed show flag is false and the header
        // starts hidden.
        updateChannelHeader();
        channelHeader.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The header only reacts in the PRIVATE channel; clicking it reopens name entry so
                // the user can pick another recipient.
                if (channel != ChatChannel.PRIVATE) return;
                updateChannelHeader();
                expectingName = true;
                chatInput.setText("");
                chatStack.setVisible(true);
                chatInput.setVisible(true);
                chatInput.setDisabled(false);
                refreshPlaceholder();
                updatePlaceholderVisibility();
                updateFontStyles();
                updateChannelHeader();
                stage.setKeyboardFocus(chatInput);
            }});
        chatGroup.addActor(channelHeader);

        // === botões de canal ===
        // 1) Base Drawables para TODOS os botões (iguais aos do sideButtons)
        ImageButton.ImageButtonStyle baseIdle = new ImageButton.ImageButtonStyle();
        baseIdle.up      = Assets.grid_background_idle;
        baseIdle.down    = Assets.grid_background_active;
        // Keeps the pressed background while a tab stays checked, so the active channel stays
        // highlighted.
        baseIdle.checked = Assets.grid_background_active; // mantém o mesmo visual quando marcado

        // 2) Channel LOCAL
        ImageButton.ImageButtonStyle localStyle = new ImageButton.ImageButtonStyle(baseIdle);
        // ícone muda com o estado: idle -> chat_local_idle ; down/checked -> chat_local_active
        localStyle.imageUp      = new TextureRegionDrawable(new TextureRegion(Assets.chat_local_idle));
        localStyle.imageDown    = new TextureRegionDrawable(new TextureRegion(Assets.chat_local_active));
        // Reuses the same drawable object, so the down and checked icons always match.
        localStyle.imageChecked = localStyle.imageDown; // checado usa o mesmo visual do "down"
        chatTabButton = new ImageButton(localStyle);

        // 3) Channel PRIVATE
        ImageButton.ImageButtonStyle guildStyle = new ImageButton.ImageButtonStyle(baseIdle);
        guildStyle.imageUp      = new TextureRegionDrawable(new TextureRegion(Assets.chat_private_idle));
        guildStyle.imageDown    = new TextureRegionDrawable(new TextureRegion(Assets.chat_private_active));
        guildStyle.imageChecked = guildStyle.imageDown;
        // guildTabButton carries the private icons and selects PRIVATE; centerButton below carries
        // the guild icons and selects GUILD.
        guildTabButton = new ImageButton(guildStyle);

        // 4) Channel GUILD
        ImageButton.ImageButtonStyle globalStyle = new ImageButton.ImageButtonStyle(baseIdle);
        globalStyle.imageUp      = new TextureRegionDrawable(new TextureRegion(Assets.chat_guild_idle));
        globalStyle.imageDown    = new TextureRegionDrawable(new TextureRegion(Assets.chat_guild_active));
        globalStyle.imageChecked = globalStyle.imageDown;
        centerButton = new ImageButton(globalStyle);

        // === group virtual para os 3 botões
        ButtonGroup<ImageButton> group = new ButtonGroup<>(chatTabButton, guildTabButton, centerButton);
        // Min and max of 1 keep exactly one tab checked; with uncheckLast, checking a new tab
        // unchecks the previous one instead of being refused.
        group.setMinCheckCount(1);
        group.setMaxCheckCount(1);
        group.setUncheckLast(true);

        // estado inicial
        chatTabButton.setChecked(true);

        // listeners para trocar canal
        chatTabButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                channel = ChatChannel.LOCAL;
                refreshMessageList();
                unfocusInput();
                refreshPlaceholder();
                updatePlaceholderVisibility();
                updateChannelHeader();
            }
        });
        guildTabButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                channel = ChatChannel.PRIVATE;
                refreshMessageList();
                // Both branches open the input; the only difference is that with no recipient yet
                // the field asks for a name first.
                if (lastMessage == null) {
                    expectingName = true;
                    focusInput();
                } else {
                    expectingName = false;
                    focusInput();
                }
                refreshPlaceholder();
                updatePlaceholderVisibility();
                updateChannelHeader();
            }
        });
        centerButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                channel = ChatChannel.GUILD;
                refreshMessageList();
                unfocusInput();
                refreshPlaceholder();
                updatePlaceholderVisibility();
                updateChannelHeader();
            }
        });

        // adiciona todos ao chatGroup
        chatGroup.addActor(chatTabButton);
        chatGroup.addActor(guildTabButton);
        chatGroup.addActor(centerButton);

        // === área de scroll para as mensagens
        chatTable = new Table();
        chatTable.top().left().pad(4f);
        chatScroll = new ScrollPane(chatTable);
        chatScroll.setFadeScrollBars(false);
        chatScroll.setScrollingDisabled(true, false);
        chatScroll.setFlickScroll(false);
        // IMPORTANTE: o scroll não pode capturar clique e deixar o input ativo
        chatScroll.setTouchable(Touchable.disabled);
        chatGroup.addActor(chatScroll);

        // ================= cursor custom =================
        Pixmap cpm = new Pixmap(1, (int) Assets.font.getCapHeight(), Pixmap.Format.RGBA8888);
        cpm.setColor(Color.WHITE);
        cpm.fill();
        Texture cursorTex = new Texture(cpm);
        cpm.dispose();
        TextureRegionDrawable cursor = new TextureRegionDrawable(new TextureRegion(cursorTex));

        // ================= seleção =================
        Pixmap spm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // The selection highlight is white at 35% alpha, stretched from a 1x1 texture.
        spm.setColor(1f, 1f, 1f, 0.35f);
        spm.fill();
        Texture selTex = new Texture(spm);
        spm.dispose();
        TextureRegionDrawable selection = new TextureRegionDrawable(new TextureRegion(selTex));

        // ================= styles (idle & active) =================
        BitmapFont chosen = Assets.fontFor("\u0e81\u0e01");

        idleInputStyle = new TextField.TextFieldStyle();
        idleInputStyle.font = chosen;
        idleInputStyle.fontColor = Color.WHITE;
        idleInputStyle.cursor = cursor;
        idleInputStyle.selection = selection;
        idleInputStyle.background = new NinePatchDrawable(Assets.grid_textfield_usertext_Idle);
        // The hint text is drawn at half alpha, the same colour as placeholderLabel.
        idleInputStyle.messageFontColor = new Color(1f, 1f, 1f, 0.5f);
        idleInputStyle.messageFont = chosen;

        activeInputStyle = new TextField.TextFieldStyle();
        activeInputStyle.font = chosen;
        activeInputStyle.fontColor = Color.WHITE;
        activeInputStyle.cursor = cursor;
        activeInputStyle.selection = selection;
        activeInputStyle.background = new NinePatchDrawable(Assets.grid_textfield_usertext_Active);
        // Both styles share the same Color instance for the hint text.
        activeInputStyle.messageFontColor = idleInputStyle.messageFontColor;
        activeInputStyle.messageFont = chosen;

        // === campo de texto ===
        chatInput = new TextField("", idleInputStyle);
        // Input is capped at 40 characters and starts disabled until focusInput enables it; with
        // focus traversal off, Tab does not move focus away.
        chatInput.setMaxLength(40);
        chatInput.setFocusTraversal(false);
        chatInput.setDisabled(true);
        // Characters missing from the current font are still accepted, because the font can change
        // with the typed text.
        chatInput.setOnlyFontChars(false);

        // === placeholder por cima ===
        placeholderLabel = GameUtils.createLabel("", new Color(1f, 1f, 1f, 0.5f), false, Align.left);
        placeholderLabel.setAlignment(Align.left);
        placeholderLabel.setTouchable(Touchable.disabled);

        // Label dentro de Container para alinhar à esquerda
        chatHeaderContainer = new Container<>(placeholderLabel);
        chatHeaderContainer.setTouchable(Touchable.disabled);
        chatHeaderContainer.align(Align.left);
        chatHeaderContainer.padLeft(8);
        chatHeaderContainer.padBottom(BORDER_WIDTH);

        chatStack = new Stack();
        // Only the children are hit-tested, so clicks land on the text field and the stack itself
        // adds no hit area.
        chatStack.setTouchable(Touchable.childrenOnly);
        // Hidden at start, which means the input is closed until focusInput or openPrivateChat.
        chatStack.setVisible(false);
        chatStack.addActor(chatInput);
        chatStack.addActor(chatHeaderContainer);

        refreshPlaceholder();

        updatePlaceholderVisibility();

        chatGroup.addActor(chatStack);

        // ============= LISTENERS =============
        // FocusListener: troca style em foco e atualiza placeholder imediatamente
        chatInput.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                // The guard keeps the listener to focus changes of the field itself.
                if (actor == chatInput) {
                    chatInput.setStyle(focused ? activeInputStyle : idleInputStyle);
                    chatInput.invalidate();
                    updatePlaceholderVisibility();
                    updateFontStyles();
                }
            }
        });

        // ChangeListener: atualiza placeholder em tempo real esconde/mostra conforme texto
        chatInput.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                updatePlaceholderVisibility();
                updateFontStyles();
            }
        });

        // InputListener para Enter + atalho (ctrl+a)
        chatInput.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // ENTER envia mensagem / aceita nome
                if (keycode == Keys.ENTER) {
                    // Text is trimmed before use; blank input is consumed without sending or
                    // changing state.
                    String text = chatInput.getText().trim();
                    if (text.isEmpty()) return true;
                    // Se está no modo "esperando nome" (PRIVATE + expectingName)
                    if (channel == ChatChannel.PRIVATE && expectingName) {
                        String name = text;
                        // Recipient names keep at most 15 characters; a 20-character name keeps
                        // its first 15.
                        if (name.length() > 15) name = name.substring(0, 15);
                        lastMessage = name;
                        expectingName = false;
                        // título com nome customizado
                        Assets.setLabelText(channelLabel,Assets.translate(player.getLanguage(),"id_chat_with") + ": " + lastMessage);
                        updateChannelHeader();
                        // prepara input para digitar mensagem sem perder placeholder atual
                        chatInput.setText("");
                        refreshPlaceholder();
                        updatePlaceholderVisibility();
                        // Focus is restored so the user can type the message straight after naming
                        // the recipient.
                        stage.setKeyboardFocus(chatInput);
                        return true;
                    }
                    // PRIVATE sem alvo definido
                    if (channel == ChatChannel.PRIVATE) {
                        if (lastMessage == null || lastMessage.trim().isEmpty()) {
                            expectingName = true;
                            chatInput.setText("");
                            refreshPlaceholder();
                            updatePlaceholderVisibility();
                            updateChannelHeader();
                            stage.setKeyboardFocus(chatInput);
                            return true;
                        }
                    }
                    // Envia conforme canal
                    switch (channel) {
                        case LOCAL:
                            addLocalMessage(player.getUsername() + ": " + text);
                            try {
                                connection.sendLocalChat(text);
                                chatLog.setChat(player.getUsername(), text, 3);
                            } catch (Exception ex) {
                                Gdx.app.error("GameUI", "Falha ao enviar chat local", ex);
                            }
                            break;
                        case PRIVATE:
                            addPrivateMessage(player.getUsername() + ": " + text);
                            try {
                                connection.sendChatTo(lastMessage, text);
                            } catch (Exception ex) {
                                Gdx.app.error("GameUI", "Falha ao enviar private", ex);
                            }
                            break;
                        case GUILD:
                            addGuildMessage(player.getUsername() + ": " + text);
                            try {
                                // Guild messages use sendChatTo with the literal recipient "*g"
                                // instead of a player name.
                                connection.sendChatTo("*g", text);
                            } catch (Exception ex) {
                                Gdx.app.error("GameUI", "Falha ao enviar guild", ex);
                            }
                            break;
                    }
                    // limpa input e mostra o placeholder novamente
                    chatInput.setText("");
                    refreshPlaceholder();
                    updatePlaceholderVisibility();
                    stage.setKeyboardFocus(chatInput);
                    return true;
                }

                // CTRL+A (select all)
                boolean ctrlPressed = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
                if (ctrlPressed && keycode == Keys.A) {
                    chatInput.selectAll();
                    return true;
                }

                // Returning false lets the TextField itself handle every other key.
                return false;
            }
        });

        // Clicar fora alterna o campo, protegendo o input e tabs/header
        chatGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Actor target = event.getTarget();
                // Se o clique veio do chatStack (placeholder/chatInput) não trate como "clique fora"
                if (isAncestor(target, chatStack) || isAncestor(target, chatInput)) return;
                // Se o clique veio dos tab buttons também não desativa
                if (isAncestor(target, chatTabButton) || isAncestor(target, guildTabButton) || isAncestor(target, centerButton) || isAncestor(target, channelHeader)) return;

                // Comportamento padrão: toggle foco/base
                if (chatStack.isVisible()) unfocusInput();
                else focusInput();
            }
        });

        // The chat starts hidden; showChat or openPrivateChat reveals it.
        chatGroup.setVisible(false);
        stage.addActor(chatGroup);
    }

    /**
     * Walks parent links upward from start and returns true if maybe is start itself or any of its
     * ancestors. For example, a click on the label inside channelHeader matches channelHeader.
     * Returns false if either argument is null.
     */
    boolean isAncestor(Actor start, Actor maybe) {
        if (start == null || maybe == null) return false;
        Actor a = start;
        while (a != null) {
            if (a == maybe) return true;
            a = a.getParent();
        }
        return false;
    }

    /**
     * Chooses the name prompt or the message prompt from channel and expectingName, and writes it
     * to both the overlay label and the field's native hint.
     */
    void refreshPlaceholder() {
        if (placeholderLabel == null) return;

        String txt;

        // Se está em modo "PM" e ainda não definiu alvo -> texto alternativo
        if (channel == ChatChannel.PRIVATE && expectingName) {
            // Shown only when the private channel is waiting for a recipient name.
            txt = Assets.translate(player.getLanguage(), "id_enter_name");
        } else {
            // Placeholder padrão
            txt = Assets.translate(player.getLanguage(), "id_enter_message");
        }

        // >>> Atualiza tanto o Label custom quanto o messageText nativo
        Assets.setLabelText(placeholderLabel, txt);
        if (chatInput != null) {
            chatInput.setMessageText(txt);
            // Invalidating makes the next layout and render use the new hint text.
            chatInput.invalidate(); // força o layout/render a pegar a nova mensagem
        }

        // Mantém a fonte coerente com o buffer
        updateFontStyles();
    }

    /**
     * Also safe to call before buildChatWindow, because the null check comes first.
     */
    public boolean isChatShown() {
        return chatGroup != null && chatGroup.isVisible();
    }

    // --- Métodos de fonte ---
    void updateFontStyles() {
        if (chatInput == null || idleInputStyle == null || activeInputStyle == null) return;

        String userText = chatInput.getText();
        if (userText == null) userText = "";
        String ph = (placeholderLabel != null) ? placeholderLabel.getText().toString() : "";
        if (ph == null) ph = "";

        // escolhe o texto que decide a fonte: o digitado, senão o placeholder
        String probe = !userText.isEmpty() ? userText : ph;

        BitmapFont newFont = Assets.fontFor(probe);

        boolean changed = false;
        // Styles are compared by object identity; a change builds a copy, so the style objects
        // built in buildChatWindow are left unmodified.
        if (idleInputStyle.font != newFont || idleInputStyle.messageFont != newFont) {
            TextField.TextFieldStyle s = new TextField.TextFieldStyle(idleInputStyle);
            s.font = newFont;
            s.messageFont = newFont;
            idleInputStyle = s;
            changed = true;
        }
        if (activeInputStyle.font != newFont || activeInputStyle.messageFont != newFont) {
            TextField.TextFieldStyle s = new TextField.TextFieldStyle(activeInputStyle);
            s.font = newFont;
            s.messageFont = newFont;
            activeInputStyle = s;
            changed = true;
        }

        if (changed) {
            // re-aplica estilo conforme foco e invalida layout
            chatInput.setStyle(chatInput.hasKeyboardFocus() ? activeInputStyle : idleInputStyle);
            chatInput.invalidate();
        }
    }

    /**
     * The placeholder is visible only when the field is empty; typing a single character hides it.
     */
    void updatePlaceholderVisibility() {
        if (placeholderLabel == null || chatInput == null) return;
        boolean empty = chatInput.getText().isEmpty();
        placeholderLabel.setVisible(empty);
    }

    /**
     * Jumps straight to a private conversation with the given user, skipping name entry, and
     * leaves the input open and focused.
     */
    public void openPrivateChat(String username) {
        if (!chatGroup.isVisible()) {
            chatGroup.setVisible(true);
        }
        channel = ChatChannel.PRIVATE;          // muda o canal
        // setChecked does not fire ClickListener, so the tab's click handler is not run and the
        // channel is set by hand above.
        guildTabButton.setChecked(true);    // marca a tab de PRIVATE
        lastMessage = username;                 // guarda o destinatário
        channelLabel.setText(Assets.translate(this.player.getLanguage(), "id_chat_with")+": " + username); // rótulo da aba
        refreshMessageList();                   // mostra histórico do canal
        expectingName = false;
        chatInput.setText("");
        chatStack.setVisible(true);
        chatInput.setVisible(true);
        chatInput.setDisabled(false);
        refreshPlaceholder();
        updatePlaceholderVisibility();
        updateChannelHeader();
        stage.setKeyboardFocus(chatInput);      // foca pra digitar
        // Marks the input as open, so a later hideChat and showChat reopens it.
        closed = true;
    }

    /**
     * Rebuilds chatTable from scratch with the current channel's history; any channel other than
     * PRIVATE and GUILD falls back to the local list.
     */
    void refreshMessageList() {
        chatTable.clear();
        List<String> src;
        switch (channel) {
            case PRIVATE:
                src = privateMessages;
                break;
            case GUILD:
                src = guildMessages;
                break;
            default:
                src = localMessages;
                break;
        }
        for (String line : src) {
            appendChatLine(line);
        }
    }

    /**
     * Makes the group visible, redraws the history, restores the input's open or closed state from
     * the closed flag, then lays out the HUD.
     */
    public void showChat() {
        chatGroup.setVisible(true);
        refreshMessageList();

        if (closed) {
            // Se estava "focado" antes, restaura o foco
            chatStack.setVisible(true);
            chatInput.setVisible(true);
            chatInput.setDisabled(false);
            // Gives focus back to the field, as it had when the chat was hidden.
            stage.setKeyboardFocus(chatInput);
        } else {
            // Se estava "não focado", mantém o campo oculto e desativado
            chatStack.setVisible(false);
            chatInput.setVisible(true); // ou false, depende do look
            chatInput.setDisabled(true);
            // Removes focus, so keys no longer go to the disabled field.
            stage.setKeyboardFocus(null);
        }

        refreshPlaceholder();
        updatePlaceholderVisibility();
        updateChannelHeader();
        // Layout runs after visibility is set, so it uses the chat's final state.
        layoutHud(stage.getWidth(), stage.getHeight());
    }

    /**
     * Hides the chat and closes the input; calling it while already hidden does nothing, so the
     * saved closed state is not overwritten.
     */
    public void hideChat() {
        if (!chatGroup.isVisible()) return; // evitar estado redundante
        // The input's open state is saved before chatStack is hidden below; read afterwards it
        // would always be false.
        closed = chatStack.isVisible();
        chatGroup.setVisible(false);
        chatStack.setVisible(false);
        chatInput.setVisible(true);
        chatInput.setDisabled(true);
        stage.setKeyboardFocus(null);
        refreshPlaceholder();
        updatePlaceholderVisibility();
        updateChannelHeader();
    }

    /**
     * Opens the input layer, enables the field, gives it keyboard focus and marks it open in
     * closed; the HUD is then laid out again.
     */
    public void focusInput() {
        chatStack.setVisible(true);
        chatInput.setVisible(true);
        chatInput.setDisabled(false);
        refreshPlaceholder();
        updatePlaceholderVisibility();
        updateChannelHeader();
        stage.setKeyboardFocus(chatInput);
        closed = true;
        layoutHud(stage.getWidth(), stage.getHeight());
    }

    /**
     * Clears focus first, then hides and disables the input layer and marks it closed.
     */
    public void unfocusInput() {
        stage.setKeyboardFocus(null);
        chatStack.setVisible(false);
        chatInput.setVisible(true);
        chatInput.setDisabled(true);
        closed = false;
        refreshPlaceholder();
        updatePlaceholderVisibility();
        updateChannelHeader();
    }

    /**
     * The header shows only when the input is open, the channel is PRIVATE, a recipient is set and
     * no name is being entered; for example, during name entry expectingName is true, so it stays
     * hidden.
     */
    void updateChannelHeader() {
        boolean show = chatStack != null
            && chatStack.isVisible()           // input está visível
            && channel == ChatChannel.PRIVATE
            && lastMessage != null
            && !expectingName;
        if (channelHeader != null) {
            channelHeader.setVisible(show);
        }
    }

    // =========================
    // Botões laterais
    // =========================
    private void createSideButtons() {
        // All three side buttons are square, with sides equal to the player's pixel size, and
        // share the idle and active backgrounds.
        float btn = player.getPixelSize();

        com.badlogic.gdx.scenes.scene2d.utils.Drawable btnBgIdle   = Assets.grid_background_idle;
        com.badlogic.gdx.scenes.scene2d.utils.Drawable btnBgActive = Assets.grid_background_active;

        // --- Botão 1: Menu (menu_idle/menu_active) ---
        ImageButton.ImageButtonStyle s1 = new ImageButton.ImageButtonStyle();
        s1.up   = btnBgIdle;
        s1.down = btnBgActive;
        s1.imageUp   = new TextureRegionDrawable(new TextureRegion(Assets.menu_idle));
        s1.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.menu_active));
        // zoomInButton opens the modal menu overlay built below.
        zoomInButton = new ImageButton(s1);
        zoomInButton.setSize(btn, btn);
        zoomInButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                // Each regular item sends its own action through the connection; the footer item
                // calls showLogoutConfirm instead of sending an action.
                GameMenuOverlay.MenuSpec spec =
                        GameMenuOverlay.begin(player)
                        .title(Assets.translate(player.getLanguage(), "id_showmenu_tooltip"))
                        .modal(true)
                        .item(
                                1, 0,
                                Assets.translate(player.getLanguage(), "id_premium"),
                                4, 617,
                                () -> connection.sendAction(0, 13)
                        )
                        .item(2, 0,
                                Assets.translate(player.getLanguage(), "id_characterinfo"),
                                4, 528,
                                () -> connection.sendAction(0, 14)
                        )
                        .item(3, 0,
                                Assets.translate(player.getLanguage(), "id_support"),
                                4, 616,
                                () -> connection.sendAction(0, 15)
                        )
                        .footerItem(
                                4, 0,
                                Assets.translate(player.getLanguage(), "id_logout"),
                                4, 618,
                                () -> showLogoutConfirm()
                        )
                        .build();
                // The overlay is shown on the same stage as the HUD.
                GameMenuOverlay.show(stage, spec);
            }
        });
        stage.addActor(zoomInButton);

        // --- Botão 2: Mercado (marketplace_idle/marketplace_active) ---
        ImageButton.ImageButtonStyle s2 = new ImageButton.ImageButtonStyle();
        s2.up   = btnBgIdle;
        s2.down = btnBgActive;
        s2.imageUp   = new TextureRegionDrawable(new TextureRegion(Assets.marketplace_idle));
        s2.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.marketplace_active));
        // zoomOutButton sends a single action to the connection when clicked.
        zoomOutButton = new ImageButton(s2);
        zoomOutButton.setSize(btn, btn);
        zoomOutButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                connection.sendAction(0, 12);
            }
        });
        stage.addActor(zoomOutButton);

        // --- Botão 3: Toggle Chat (ShowChat_idle/ShowChat_active) ---
        ImageButton.ImageButtonStyle s3 = new ImageButton.ImageButtonStyle();
        s3.up   = btnBgIdle;
        s3.down = btnBgActive;
        s3.imageUp   = new TextureRegionDrawable(new TextureRegion(Assets.ShowChat_idle));
        s3.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.ShowChat_active));
        chatToggleButton = new ImageButton(s3);
        chatToggleButton.setSize(btn, btn);
        chatToggleButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent e, float x, float y) {
                // Toggling goes through showChat and hideChat, so the input's open state survives
                // closing and reopening the chat.
                if (!chatGroup.isVisible()) showChat();
                else hideChat();
            }
        });
        stage.addActor(chatToggleButton);
    }

}
