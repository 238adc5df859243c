/*
 * Runs the depot (storage chest) window and the drag-and-drop wiring between the player's item
 * slots and the depot grid. showWithItems rebuilds the grid from counts and item ids, locks every
 * slot past enabledCount, rebinds drag-and-drop and shows depotPanel2; setDepotItem and the
 * slot-lock setters then patch single slots. Drops never change the grids locally: they only send
 * requestTakeDepotItem or requestStoreDepotItem through connection, and the displayed contents
 * change only through setDepotItem or another showWithItems call. A separate toggled panel,
 * depotPanel with its overlay, is opened at the player's current x, y and z and is unrelated to
 * depotPanel2's visibility.
 */
package jtme.game.screens;

import app.Assets;
import app.Avatar;
import app.LitAnimation;
import app.NetworkClient;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Payload;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Source;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop.Target;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

public class GameUI {

	final Avatar player;
	final Stage stage;

	// Painel do depot + grids
	private Image panelImage2;
	private Image frameImage2;
	private Image borderImage2;
	private Image bottomFrame;
	private Image emblemImage;
	private ImageButton closeButton3;
	private ImageButton okButton;
	private ImageButton cancelButton;
	private Label hintLabel;
	private Group depotPanel;
	Group depotPanel2;

	private Actor depotOverlay;

	private Image cursorImage;

	private Table contentTable;
	private ScrollPane menuScroll;

	// Estado interno
	int centerX;
	int centerY;
	int activeTab;
	private String filterText = "";
	int activeSlot = 0; // 0 = OK desabilitado
	private int enabledCount = 0; // quantos slots ficam habilitados a partir do 1°
	private boolean depotEnabled = false; // libera o drag&drop do depot
	private int depotSlotCount = 0;
	private int currentPage = 1;

	boolean overlayVisible = false;
	boolean refreshing = false;
	boolean busy = false;
	boolean actionLocked = false;

	DragAndDrop dragAndDrop;

	/**
	 * Player slots 1..9, indexed slot-1; they act both as drop targets for depot items and as drag
	 * sources toward the depot.
	 */
	final ImageButton[] actionButtons = new ImageButton[9];
	/**
	 * Item id per player slot, indexed slot-1: entries 0..8 back the action buttons and 9..15 back
	 * side-column slots 10..16; 0 means empty, and drags from an empty slot are refused.
	 */
	final int[] slotIds = new int[16];
	/**
	 * Cells for side-column slots 10..16, indexed slot-10, so slot 10 is slotStacks[0] and slot 16
	 * is slotStacks[6].
	 */
	final Stack[] slotStacks = new Stack[7];
	/**
	 * depotSlotButtons, depotItems, slotDisabled and depotSlotOverlays are parallel arrays indexed
	 * by depot slot minus one; setSlotDisabled reads all of them at the same index.
	 */
	ImageButton[] depotSlotButtons;
	int[] depotItems;
	boolean[] slotDisabled;
	private Image[] depotSlotOverlays;
	
	final Texture texture;
	private TextureRegionDrawable hpDrawable;
	Drawable idleBackground;
	
	final NetworkClient connection;
	
	private final Image backdrop;
		
	/**
	 * True only between showWithItems and hide.
	 */
	boolean depotVisible = false;
	
	public void showWithItems(String title, int itemCount, int enabledItems, int slotCount, int[] items) {
	    // A second call while the overlay is up is ignored unless refreshing was set, which allows
	    // a server refresh to rebuild an open window; refreshing is cleared right away so it
	    // applies to one call only.
	    if (overlayVisible && !refreshing)
	    	return;
		
        refreshing = false;
		
		buildDepotPanel();
		
		busy = false;
		
		this.filterText = (title != null ? title : "");
		// Shown in the title as "title (n)"; a value of 0 or less greys out the OK button in
		// layoutWindow.
		this.activeSlot = itemCount;
		// Negative counts are clamped to 0, so enabledItems = -3 locks every slot and slotCount =
		// -1 builds an empty grid.
		this.enabledCount = Math.max(0, enabledItems);
		this.depotSlotCount = Math.max(0, slotCount);

		// The grid is rebuilt only when the size changes; with the same size the previous item ids
		// stay in place unless items replaces them below.
		if (depotItems == null || depotItems.length != depotSlotCount) {
			buildSlots(depotSlotCount);
		}

		// Se veio lista de items do servidor, copia para o grid
		if (items != null && items.length == depotSlotCount) {
		    // The copy happens only on an exact length match, so a list of 20 ids for a 30-slot
		    // depot is ignored entirely rather than partly applied.
		    System.arraycopy(items, 0, depotItems, 0, depotSlotCount);
		}

		// Preenche com items do servidor
		refreshItems();
		
		// Liga drag&drop e desabilita slots básicos
		bindDragAndDrop();
	    // Must follow buildSlots and bindDragAndDrop so the locks and overlays act on the final
	    // button arrays.
	    updateSlotLocks();
	    final String line = filterText + " (" + activeSlot + ")";
	    Assets.setLabelText(hintLabel, line);
	    setOverlayVisible(false);
	    
	    depotPanel2.setVisible(true);
	    depotVisible = true;
	    // Raised above other actors so the window is drawn and hit-tested on top.
	    depotPanel2.toFront();
	    layoutHud(stage.getWidth(), stage.getHeight());
	    if (stage != null)
	    	stage.setScrollFocus(menuScroll);
	}
	
	/**
	 * Locks every slot from index enabledCount onward and unlocks the ones before it; e.g. 30
	 * slots with enabledCount 12 leaves indices 0..11 usable and 12..29 locked.
	 */
	private void updateSlotLocks() {
		if (slotDisabled == null) return;
		final int n = slotDisabled.length;
		// Clamped to 0..n so an enabledCount larger than the grid unlocks everything instead of
		// indexing past the end.
		final int enableFrom = Math.max(0, Math.min(enabledCount, n));
		
		for (int i = 0; i < n; i++) {
			setSlotDisabled(i, i >= enableFrom);
		}
	}
	
	/**
	 * Only depotPanel2 is hidden; depotPanel and its overlay are left as they are and are closed
	 * by hideDepotPanel.
	 */
	public void hide() {
		// Somente o depot2 fecha (HUD fixo permanece)
		if (depotPanel2 != null) {
			depotPanel2.setVisible(false);
		}
		this.depotVisible = false;

		// Scroll focus is released only if the grid still holds it, so focus given to another
		// actor meanwhile is not taken away.
		if (stage != null && stage.getScrollFocus() == menuScroll)
			stage.setScrollFocus(null);
	}
	
	/**
	 * slot is 1-based: slot 1 writes depotItems[0]; 0 or anything past the grid size is ignored
	 * without error, as is any call before the grid exists.
	 */
	public void setDepotItem(int slot, int itemId) {
		if (depotItems == null || depotItems.length == 0)
			return; // ainda não criou grid
		int idx = slot - 1;
		if (idx < 0 || idx >= depotItems.length)
			return;
		depotItems[idx] = itemId;
		refreshItems();
	}
	
	/**
	 * Sizes every window part from the current cell size so the grid stays exactly seven cells
	 * wide. Example with cell 48 and h 720: header, buttons and OK row are max(28.8, 32) = 32,
	 * rows = floor(432 / 48) = 9, grid 336x432, panel height 32+6+432+6+32+16 = 524.
	 */
	private void layoutWindow(float w, float h) {
	    // Só faz layout com a janela visível
		if (depotPanel2 == null || !depotPanel2.isVisible()) return;

	    // --- Métricas adaptadas ao zoom atual ---
	    final int cell = player.getPixelSize();         // célula atual

	    final float HEADER_H = Math.max(cell * 0.60f, 32f);
	    final float BTN_SIZE = Math.max(cell * 0.60f, 32f);
	    final float OK_H = Math.max(cell * 0.60f, 32f);
	    final float GAP = 6f;
	    final float INNER = 8f;

	    // Quantidade de linhas do grid conforme a altura da tela
	    final int MIN_ROWS = 6;
	    final int MAX_ROWS = 10;
	    // Rows follow 60% of the screen height in cells, held between 6 and 10; e.g. h 400 with
	    // cell 48 gives floor(5) = 5, raised to 6.
	    int rowsVisible = MathUtils.clamp(Math.max(MIN_ROWS, Math.min(MAX_ROWS, (int) Math.floor(h * 0.6f / cell))), MIN_ROWS, MAX_ROWS);

	    // Largura do grid = 7 colunas * célula (precisa ser múltiplo exato)
	    final float GRID_W = 7f * cell;
	    final float GRID_H = rowsVisible * cell;

	    hintLabel.pack(); // calcula largura do texto
	    float hintTextW = hintLabel.getWidth(); // << largura renderizada real
	    // The panel must fit the title plus an OK and close button with margins on each side; a
	    // 300 px title gives 380, wider than the 352 px a 336 px grid needs, so the panel widens.
	    final float MIN_W = hintTextW + 2f * (BTN_SIZE + INNER); // ok + close + margens

	    // Altura do painel conforme zoom
	    final float PANEL_H = HEADER_H + GAP + GRID_H + GAP + OK_H + INNER * 2f;

	    float panelW = GRID_W + INNER * 2f;
	    if (panelW < MIN_W)
	    	panelW = MIN_W;

	    // Centres the window on the screen.
	    depotPanel2.setBounds((w - panelW) * 0.5f, (h - PANEL_H) * 0.5f, panelW, PANEL_H);

	    // Fundo do painel cobre a janela inteira
	    panelImage2.setBounds(0f, 0f, panelW, PANEL_H);

	    // Header (no topo da janela)
	    float headerY = PANEL_H - INNER - HEADER_H;

	    final float HEADER_W = panelW - INNER * 2f;

	    emblemImage.setBounds(INNER, headerY, HEADER_W, HEADER_H);

	    // Close à direita
	    closeButton3.setSize(BTN_SIZE, BTN_SIZE);
	    closeButton3.setPosition(panelW - INNER - BTN_SIZE, headerY + (HEADER_H - BTN_SIZE) * 0.5f);

	    // Título centralizado entre botões
	    float hintW = HEADER_W - (BTN_SIZE + 6f) - (BTN_SIZE + 6f);

	    // The title gets the space between the two header buttons, never more than its text width
	    // and never under 40; e.g. header 336 leaves 336 - 76 = 260.
	    hintW = Math.max(40f, Math.min(hintTextW, hintW));

	    // centraliza o label no header
	    hintLabel.setSize(hintW, HEADER_H);
	    hintLabel.setPosition(INNER + (HEADER_W - hintW) * 0.5f, headerY);

	    // --- Botões inferiores (OK/Cancel) alinhados às bordas do painel ---
	    float okY = INNER;

	    // OK à esquerda, colado na borda
	    okButton.setSize(BTN_SIZE, OK_H);
	    okButton.setPosition(INNER, okY);

	    // Uses the same activeSlot that showWithItems puts in the title.
	    if (activeSlot <= 0) {
	        okButton.setTouchable(Touchable.disabled);
	        okButton.getColor().a = 0.35f;
	    } else {
	        okButton.setTouchable(Touchable.enabled);
	        okButton.getColor().a = 1f;
	    }

	    // CANCEL à direita, colado na borda
	    cancelButton.setSize(BTN_SIZE, OK_H);
	    // Equals panelW - INNER - BTN_SIZE, so Cancel sits against the right inner margin whatever
	    // the panel width.
	    cancelButton.setPosition(INNER + (HEADER_W - BTN_SIZE), okY);

	    // --- ScrollPane central (grid) ---
	    final float SCROLL_W = GRID_W;
	    // Centres the grid when the title made the panel wider than the grid; when not, this
	    // reduces to INNER.
	    final float SCROLL_X = INNER + (HEADER_W - SCROLL_W) * 0.5f;

	    final float GRID_Y = okY + OK_H + GAP;
	    
	    menuScroll.setBounds(SCROLL_X, GRID_Y, SCROLL_W, GRID_H);
	    
	    // The pane and table are laid out at once so the new size applies in this same frame and
	    // not on the next stage layout pass.
	    menuScroll.invalidate();
	    menuScroll.layout();

	    // invalidar hierarchy e reforçar layout do table
	    contentTable.invalidateHierarchy();
	    contentTable.layout();
	    
	    // The header actors are raised last so the background and grid never cover them.
	    emblemImage.toFront();
	    hintLabel.toFront();
	    closeButton3.toFront();
	}

	/**
	 * Out-of-range indexes are ignored. Locking shows the overlay over the button, and unlocking
	 * hides it and drops its drawable; the button is disabled too, and every drag source and
	 * target also checks slotDisabled.
	 */
	private void setSlotDisabled(int slot, boolean disabledSlot) {
		if (slotDisabled == null || slot < 0 || slot >= slotDisabled.length) { return; }
		 
		slotDisabled[slot] = disabledSlot;
		
		final ImageButton button = depotSlotButtons[slot];
		final Image ov = depotSlotOverlays[slot];
		
		if (ov != null) {
	        if (disabledSlot) {
	            // Falls back to a 45% black tint when hpDrawable is not set.
	            ov.setDrawable(hpDrawable != null ? hpDrawable : createColorDrawable(0f, 0f, 0f, 0.45f));
	            ov.setVisible(true);
	            ov.setColor(1f, 1f, 1f, 1f);
	            ov.toFront(); // overlay por cima do botão
	        } else {
	            ov.setVisible(false);
	            ov.setDrawable(null);
	        }
	    }
		
		if (button != null) {
			button.setDisabled(disabledSlot);
		}
	}
	
	/**
	 * 1-based wrapper: slot 1 is index 0; numbers outside the grid are ignored.
	 */
	public void setSlotDisabledByNumber(int slotNumber1Based, boolean disabled) {
		if (slotDisabled == null) return;
	    int slot = slotNumber1Based - 1;
	    if (slot >= 0 && slot < slotDisabled.length) {
	        setSlotDisabled(slot, disabled);
	    }
	}
		
	/**
	 * Both ends are 1-based and included; indexes below 0 are skipped and the loop stops at the
	 * grid end. For example (0, 3) visits -1, 0, 1 and 2 and changes only indexes 0..2; start >
	 * end changes nothing.
	 */
	public void setSlotsDisabledRange(int startSlot1Based, int endSlot1Based, boolean disabled) {
		if (slotDisabled == null) return;
	    for (int i = startSlot1Based - 1; i <= endSlot1Based - 1 && i < slotDisabled.length; i++) {
	        if (i >= 0) setSlotDisabled(i, disabled);
	    }
	}
	
	/**
	 * Clears all earlier sources and targets and registers them again against the current arrays,
	 * so it must run after any grid rebuild. While depotEnabled is false it only clears, leaving
	 * no drag-and-drop at all.
	 */
	private void bindDragAndDrop() {
	    if (dragAndDrop == null || depotSlotButtons == null || depotSlotButtons.length == 0) return;
	    
	    if (!depotEnabled) {
	    	dragAndDrop.clear();
	    	return;
	    }
	    
	    dragAndDrop.clear(); // limpa wiring anterior
	    
	    // ---- Targets: botões de ação (depot → jogador)
	    for (int b = 0; b < actionButtons.length; b++) {
	        final int btnIndex = b;
	        final int slot = b + 1;
	        // A player slot accepts a drop only while the depot is shown, the slot is empty, and
	        // the payload names an unlocked, non-empty depot slot (1..D).
	        dragAndDrop.addTarget(new DragAndDrop.Target(actionButtons[btnIndex]) {
	            @Override
	            public boolean drag(Source source, Payload payload, float x, float y, int pointer) {
	            	if (!isDepotShown()) return false;
	            	
	            	int currentItems = slotIds[slot - 1];

	            	final boolean currentlyEmpty = (currentItems == 0);

	                if (payload == null) return false;
	                final Object obj = payload.getObject();
	                Integer from = null;
	                
	                if (obj instanceof Integer) {
	                    from = (Integer) obj;
	                } else if (obj instanceof BoolIntPair) {
	                    final BoolIntPair p = (BoolIntPair) obj;
	                    // Só aceita ORIGEM = DEPOSITO (enabled=true)
	                    if (!p.enabled) return false;
	                    from = p.count; // 1..D
	                }

	                // Player-origin pairs were rejected above, so only a plain Integer or a
	                // depot-origin pair reaches here; the range check comes before the array
	                // reads.
	                boolean validNumber = (from != null && from > 0 && from <= depotSlotButtons.length && !slotDisabled[from - 1] && depotItems[from - 1] != 0);
	                
	                return currentlyEmpty && validNumber;
	            }

	            @Override
	            public void drop(Source source, Payload payload, float x, float y, int pointer) {
	            	if (payload == null) return;
	                		
	            	final Object obj = payload.getObject();
	                int from;
	                
	            	if (obj instanceof Integer) {
	                    from = (Integer) obj;
	                } else if (obj instanceof BoolIntPair) {
	                	final BoolIntPair p = (BoolIntPair) obj;
	                	
	                	from = p.count;
	                } else {
	                	return;
	                }
	            	
	                try {
	                    // Request failures are only logged; nothing is rolled back, since nothing
	                    // changed locally.
	                    connection.requestTakeDepotItem(from, slot);
	                } catch (Exception ex) {
	                    Gdx.app.error("Depot/DnD", "RequestTakeDepotItem falhou", ex);
	                }
	            }
	        });
	    }

	    // Sources das colunas laterais
	    {
	    	// Side columns are drag sources only; no target is registered for them here.
	    	final int[] slots = {10,11,12,13,14,15,16};
	        for (int i = 0; i < slots.length; i++) {
	            final int slot = slots[i];
	            final Stack cellStack = slotStacks[slot - 10];
	            
	            dragAndDrop.addSource(new DragAndDrop.Source(cellStack) {
	                @Override
	                public Payload dragStart(InputEvent event, float x, float y, int pointer) {
	                	if (!isDepotShown()) return null;
	                	
	                    int itemId = slotIds[slot - 1];
	                    if (itemId == 0) return null;

	                    final Payload payload = new Payload();
	                    
	                    // Marked as player origin (false), like the action buttons, so depot slots
	                    // accept it and player slots refuse it.
	                    payload.setObject(new BoolIntPair(false, slot));
	                    final float slotPx = player.getPixelSize();
	                    
	                    final LitAnimation item = Assets.itemLoader.getAnimation(itemId);
	                    
	                    // usa o primeiro frame; se não existir, caia para slotPx
	                    final TextureRegion fr = (item != null) ? item.getFrame(0f) : null;
	                    final float regionWidth  = (fr != null) ? fr.getRegionWidth()  : slotPx;
	                    final float regionHeight = (fr != null) ? fr.getRegionHeight() : slotPx;

	                    final Image dragActor = new Image(fr != null ? new TextureRegionDrawable(fr) : idleBackground);

	                    dragActor.setScaling(Scaling.none); // <- evita upscale automático
	                    dragActor.setSize(regionWidth, regionHeight); // mantém o tamanho da arte

	                    payload.setDragActor(dragActor);
	                    
	                    // The item art is drawn centred in its cell, so the pointer offset is
	                    // moved by half the free space: with slotPx 48 and a 32 px frame, a grab
	                    // at x = 20 gives 20 - 8 = 12, keeping the dragged image where it sat in
	                    // the cell.
	                    final float offSetX = x - (slotPx - regionWidth) * 0.5f;
	                    final float offSetY = y - (slotPx - regionHeight) * 0.5f;
	                    dragAndDrop.setDragActorPosition(-offSetX, -offSetY);
	                    
	                    return payload;
	                }
	            });
	        }
	    }

	    // === Sources: botões de ação (jogador → depot)
	    for (int g = 0; g < actionButtons.length; g++) {
	        final int btnIndex = g;
	        final int slot = g + 1;
	        dragAndDrop.addSource(new DragAndDrop.Source(actionButtons[btnIndex]) {
	            @Override
	            public Payload dragStart(InputEvent event, float x, float y, int pointer) {
	            	if (!isDepotShown()) return null;
	            	
	                final int itemId = slotIds[slot - 1];
	                if (itemId == 0) return null;
	                
	                final Payload payload = new Payload();
	                // count is the player slot number (1..9 here), which requestStoreDepotItem
	                // receives as its source.
	                payload.setObject(new BoolIntPair(false, slot)); // false = veio do jogador
	                
	                /* Image */
	                final float slotPx = player.getPixelSize();
	                final LitAnimation item = Assets.itemLoader.getAnimation(itemId);
	                // usa o primeiro frame; se não existir, caia para slotPx
	                final TextureRegion fr = (item != null) ? item.getFrame(0f) : null;
	                final float regionWidth  = (fr != null) ? fr.getRegionWidth()  : slotPx;
	                final float regionHeight = (fr != null) ? fr.getRegionHeight() : slotPx;
	                
	                final Image dragActor = new Image(fr != null ? new TextureRegionDrawable(fr) : idleBackground);
	                
	                dragActor.setScaling(Scaling.none); // evita upscale automático
	                dragActor.setSize(regionWidth, regionHeight);   // mantém o tamanho da arte
	                payload.setDragActor(dragActor);
	                
	                final float offSetX = x - (slotPx - regionWidth ) * 0.5f;
	                final float offSetY = y - (slotPx - regionHeight) * 0.5f;
	                dragAndDrop.setDragActorPosition(-offSetX, -offSetY);
	                // Set for the whole drag from an action button and cleared in dragStop whether
	                // or not the drop hit a target.
	                actionLocked = true;
		            
	                return payload;
	            }
				
	            @Override
	            public void dragStop(InputEvent event, float x, float y, int pointer, Payload payload, Target target) {
		        	// Quando o arrasto termina
	            	actionLocked = false;
	            }
	        });
	    }

	    // Targets: slots do depot (soltar para guardar no baú)
	    for (int i = 0; i < depotSlotButtons.length; i++) {
	        // Each depot slot is both a target for player items and a source toward player slots.
	        final int idx = i;
	        final int depotSlot1Based = i + 1; // destino no baú (1..D)
	        dragAndDrop.addTarget(new DragAndDrop.Target(depotSlotButtons[idx]) {
	            @Override
	            public boolean drag(Source source, Payload payload, float x, float y, int pointer) {
	            	if (!isDepotShown()) return false;	            	
	            
	            	if (payload == null) return false;
	                
	            	final Object obj = payload.getObject();
	                
	                if (!(obj instanceof BoolIntPair)) return false;
	            	// Precisa ser origem = jogador (enabled=false)
	                final BoolIntPair p = (BoolIntPair) obj;
	                if (p.enabled) return false;
	                
	                // A missing array counts as unlocked, but a missing depotItems counts as
	                // occupied, so the drop is refused.
	                final boolean notDisabled = (slotDisabled == null || !slotDisabled[idx]);
	                final boolean destinationEmpty = (depotItems != null && depotItems[idx] == 0);
	                
	                return notDisabled && destinationEmpty;

	            }
	            @Override
	            public void drop(Source source, Payload payload, float x, float y, int pointer) {
	                final BoolIntPair p = (BoolIntPair) payload.getObject();
	                
	                try {
	                    // Source is the player slot in p.count and destination the 1-based depot
	                    // slot; the grid itself is updated later through setDepotItem.
	                    connection.requestStoreDepotItem(p.count, depotSlot1Based);
	                
	                } catch (Exception ex) {
	                    Gdx.app.error("Depot/DnD", "RequestStoreDepotItem falhou", ex);
	                }
	            }
	        });

	        // SOURCE (depot → jogador): arrastar do baú
	        dragAndDrop.addSource(new DragAndDrop.Source(depotSlotButtons[idx]) {
	            @Override
	            public Payload dragStart(InputEvent event, float x, float y, int pointer) {
	            	if (!isDepotShown()) return null;	               
	            
	            	// não permite arrastar algo bloqueado
	                if (slotDisabled != null && slotDisabled[idx]) return null;
	                // Locked slots cannot be dragged even when they hold an item.
	                final int itemId = (depotItems != null) ? depotItems[idx] : 0;
	                
	                if (itemId == 0) return null;

	                final Payload payload = new Payload();
	                
	                // true marks depot origin; count is the 1-based depot slot that
	                // requestTakeDepotItem gets as its source.
	                payload.setObject(new BoolIntPair(true, depotSlot1Based));
	                final float slotPx = player.getPixelSize();
	                
	                final LitAnimation item = Assets.itemLoader.getAnimation(itemId);
	                // usa o primeiro frame; se não existir, caia para slotPx
	                final TextureRegion fr = (item != null) ? item.getFrame(0f) : null;
	                final float regionWidth = (fr != null) ? fr.getRegionWidth() : slotPx;
	                final float regionHeight = (fr != null) ? fr.getRegionHeight() : slotPx;

	                final Image dragActor = new Image(fr != null ? new TextureRegionDrawable(fr) : idleBackground);
	                
	                dragActor.setScaling(Scaling.none); // evita upscale automático
	                dragActor.setSize(regionWidth, regionHeight);   // mantém o tamanho da arte
	                payload.setDragActor(dragActor);
	                
	                final float offSetX = x - (slotPx - regionWidth) * 0.5f;
	                final float offSetY = y - (slotPx - regionHeight) * 0.5f;
	                dragAndDrop.setDragActorPosition(-offSetX, -offSetY);

	                return payload;
	            }
	        });
	    }
	}
	
	/**
	 * Refers only to depotPanel, not to the depot grid window depotPanel2.
	 */
	boolean isDepotPanelShown() {
		return depotPanel != null && depotPanel.isVisible();
	}

	public void toggleDepotPanel() {
		if (isDepotPanelShown()) {
			hideDepotPanel();
		} else {
			showDepotPanel();
		}
	}

	/**
	 * createLayout runs on every open, before the actors are shown.
	 */
	private void showDepotPanel() {
		createLayout();

		// Mostra overlay + painel
		depotOverlay.setVisible(true);
		depotPanel.setVisible(true);

		// "Grudar" no topo da UI
		depotOverlay.toFront();
		depotPanel.toFront();

		// Janela abre na posição atual do jogador
		activeTab = player.getCurrentZ();
		// The panel is centred on the player's position at the moment it opens, and later movement
		// does not update it.
		centerX   = player.getCurrentX();
		centerY   = player.getCurrentY();

		// Entries are collected for activeTab before the grid is drawn from them.
		collectEntries(activeTab);
		redrawGrid();
		// Garante layout inicial imediato
		layoutHud(stage.getWidth(), stage.getHeight());
	}

	/**
	 * Each actor is null-checked, so this is harmless before the first open.
	 */
	void hideDepotPanel() {
		if (depotPanel != null) depotPanel.setVisible(false);
		if (depotOverlay != null) depotOverlay.setVisible(false);
	}

	// -------------------- Tipo auxiliar p/ DnD --------------------
	static class BoolIntPair {
	    /**
	     * true means the drag came from a depot slot and count is its 1-based number; false means
	     * a player slot and count is that slot number (1..16).
	     */
	    final boolean enabled;
	    final int count;

	    BoolIntPair(boolean enabled, int count) {
	    	this.enabled = enabled;
	    	this.count   = count; }
	}
}
