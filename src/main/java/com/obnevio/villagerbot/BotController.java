package com.obnevio.villagerbot;

import com.obnevio.villagerbot.ChatCommandParser.Action;
import com.obnevio.villagerbot.ChatCommandParser.CommandPlan;
import com.obnevio.villagerbot.ChatCommandParser.Instruction;
import com.obnevio.villagerbot.ChatCommandParser.PlannedInstruction;
import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BotController {
    private static final Logger LOGGER = LoggerFactory.getLogger("villager-trade-bot");
    private static final List<Item> DEFAULT_FLETCHER_MATERIALS = List.of(
            Items.STICK, Items.FLINT, Items.FEATHER, Items.STRING);

    private enum Mode { OFF, ACTIVE, PAUSED }

    private enum WorkState {
        FIND_CLERIC,
        NAVIGATE_CLERIC,
        OPEN_CLERIC,
        TRADE_CLERIC,
        FIND_FLETCHER,
        NAVIGATE_FLETCHER,
        OPEN_FLETCHER,
        TRADE_FLETCHER,
        ORDER_SEND,
        ORDER_WORKFLOW,
        ORDER_WAIT_ROOT,
        ORDER_WAIT_ITEMS,
        ORDER_WAIT_CONFIRM,
        ORDER_COLLECT,
        ORDER_CLOSE,
        CUSTOM_FIND,
        CUSTOM_NAVIGATE,
        CUSTOM_OPEN,
        CUSTOM_TRADE,
        WAIT_RESOURCES,
        BACKOFF
    }

    private record FletcherChoice(Item material, int offerIndex) {}
    private record PendingChat(
            String message,
            CommandPlan plan,
            SignReplyTarget signTarget,
            UUID senderPlayer,
            long dueTick
    ) {}
    private record SignReplyTarget(
            BlockPos position,
            BlockPos approachPosition,
            boolean front,
            String[] lines,
            String key
    ) {}
    private static final class ActiveSignReply {
        private final SignReplyTarget target;
        private final SignTextPlanner.Plan plan;
        private int phase;
        private long phaseTick;
        private long deadline;
        private boolean playerSeen;
        private int editIndex;
        private int characterIndex;
        private int currentLine;
        private long nextTypingTick;

        private ActiveSignReply(SignReplyTarget target, SignTextPlanner.Plan plan,
                                long phaseTick, long deadline) {
            this.target = target;
            this.plan = plan;
            this.phaseTick = phaseTick;
            this.deadline = deadline;
        }
    }

    private record QueuedChatAction(Action action, UUID targetPlayer) {}

    private record OutgoingChat(String message, long expiresAt) {}

    private final BotConfig config;
    private final AiAssistant aiAssistant;
    private List<Item> fletcherMaterials;
    private final BaritoneNavigator navigator = new BaritoneNavigator();
    private final Deque<PendingChat> pendingChats = new ArrayDeque<>();
    private final Map<Long, PendingChat> awaitingAi = new HashMap<>();
    private final Set<UUID> unavailableClerics = new HashSet<>();
    private final Set<UUID> unavailableCustomVillagers = new HashSet<>();

    private Mode mode = Mode.OFF;
    private boolean pausedForUi;
    private WorkState state = WorkState.FIND_CLERIC;
    private WorkState backoffDestination = WorkState.FIND_CLERIC;
    private long ticks;
    private long stateSince;
    private long nextActionTick;
    private long repathTick;
    private UUID navigationProgressTarget;
    private Vec3 navigationProgressPosition;
    private long navigationProgressTick;
    private int navigationStuckRecoveries;
    private long nextNavigationHumanTick;
    private long navigationHumanUntil;
    private int navigationHumanKind;
    private UUID targetVillager;

    private int tradePhase;
    private long tradePhaseSince;
    private int tradeOfferIndex = -1;
    private int tradeAttempts;
    private int beforeTradeOutput;
    private int emeraldTargetCount;
    private long clericRecheckTick;
    private WorkState restockReturnState;
    private VillagerTask resourceFallbackTask;
    private int suspendedCustomTaskProgress;
    private int suspendedCustomEmeraldsSpent;
    private int suspendedCustomVillagerProgress;
    private UUID suspendedCustomProgressVillager;
    private long suspendedCustomRecheckTick;
    private Set<UUID> suspendedUnavailableCustomVillagers = Set.of();
    private int restockNeededEmeralds;
    private int restockBeforeEmeralds;
    private int restockVisits;
    private WorkState resourceWaitReturnState;
    private Item resourceWaitItem;
    private int resourceWaitMinimumCount;
    private int resourceWaitInventoryFingerprint;
    private long resourceWaitNextNoticeTick;

    private Item orderMaterial;
    private int beforeOrderCount;
    private int orderTargetCount;
    private int orderMinimumReceived;
    private int lastOrderCount;
    private WorkState orderReturnState;
    private String previousMenuFingerprint = "";
    private String menuFingerprint = "";
    private int stableMenuTicks;
    private String orderCompletionMessage = "";
    private int orderCloseClearTicks;
    private int orderWorkflowIndex;
    private long orderStepSince;
    private int customTaskIndex;
    private int customTaskProgress;
    private int customVillagerProgress;
    private UUID customProgressVillager;
    private int customEmeraldsSpent;
    private int customBeforeMetric;
    private int customBeforeEmeraldCount;
    private long customRecheckTick;
    private VillagerTask oneShotAiTask;

    private boolean holeEscapeActive;
    private boolean manualHoleEscapeActive;
    private long holeEscapeDeadline;
    private long holeEscapeCooldownUntil;
    private long nextHoleEscapePathTick;
    private BlockPos holeEscapeTarget;
    private long waterCrossingUntilTick;
    private WaterObstaclePlanner.Gap activeWaterJump;
    private BlockPos waterJumpLanding;
    private long waterJumpDeadline;
    private long waterJumpCooldownUntil;
    private boolean waterJumpMovementStarted;

    private UUID watchedPlayer;
    private Vec3 lastWatchedPosition;
    private Vec3 pendingLookTarget;
    private Vec3 currentLookTarget;
    private long nextHeadMoveTick;
    private int safetyCrouchesRemaining;
    private boolean safetyCrouchDown;
    private long nextSafetyCrouchTick;
    private int previousHurtTime;
    private long hitScanUntil;
    private long departureScanUntil;
    private long nextSocialLookTick;
    private Vec3 socialLookTarget;
    private long socialLookUntil;
    private long nextSocialMoveTick;
    private long socialMoveUntil;
    private int socialMoveKind;
    private final EnumSet<Action> suppressedActions = EnumSet.noneOf(Action.class);
    private final Map<String, String> nearbySignText = new HashMap<>();
    private final Map<String, Long> signReplyIgnoreUntil = new HashMap<>();
    private final Set<String> handledSignMessages = new HashSet<>();
    private final Deque<OutgoingChat> outgoingReplies = new ArrayDeque<>();
    private long nextSignScanTick;
    private ActiveSignReply activeSignReply;
    private long nextSignPathTick;

    private Action activeChatAction = Action.NONE;
    private final Deque<QueuedChatAction> queuedChatActions = new ArrayDeque<>();
    private UUID activeChatTargetPlayer;
    private int actionTicksRemaining;
    private float actionDegreesRemaining;
    private long lastReplyTick = Long.MIN_VALUE / 2;
    private long lastAiRequestTick = Long.MIN_VALUE / 2;
    private String lastPlayerRequest = "No player request yet";

    BotController(BotConfig config) {
        this(config, null);
    }

    BotController(BotConfig config, AiAssistant aiAssistant) {
        this.config = config.normalize();
        this.aiAssistant = aiAssistant;
        this.fletcherMaterials = configuredFletcherMaterials(this.config.trading.fletcherInputIds);
    }

    String statusSummary() {
        return lastPlayerRequest;
    }

    void applyConfig(Minecraft client) {
        config.normalize();
        fletcherMaterials = configuredFletcherMaterials(config.trading.fletcherInputIds);
        emeraldTargetCount = 0;
        unavailableClerics.clear();
        unavailableCustomVillagers.clear();
        clericRecheckTick = 0;
        oneShotAiTask = null;
        resetCustomProgress();
        if (mode == Mode.ACTIVE) {
            stopMotionAndScreen(client);
            navigator.disableAndRestore();
            navigator.enable(config.navigation);
            resetWork(initialWorkState());
            status(client, "Settings saved and applied");
        } else {
            resetWork(initialWorkState());
        }
    }

    void enable(Minecraft client) {
        if (client.player == null || client.level == null) {
            status(client, "Join a world first");
            return;
        }
        stopMotionAndScreen(client);
        navigator.enable(config.navigation);
        holeEscapeActive = false;
        manualHoleEscapeActive = false;
        holeEscapeTarget = null;
        holeEscapeCooldownUntil = 0;
        waterCrossingUntilTick = 0;
        activeWaterJump = null;
        waterJumpLanding = null;
        waterJumpCooldownUntil = 0;
        mode = Mode.ACTIVE;
        pausedForUi = false;
        emeraldTargetCount = 0;
        clearResourceFallback();
        clearResourceWait();
        unavailableClerics.clear();
        unavailableCustomVillagers.clear();
        clericRecheckTick = 0;
        oneShotAiTask = null;
        resetCustomProgress();
        resetSocialState(client);
        activeChatAction = Action.NONE;
        activeChatTargetPlayer = null;
        releaseControlledKeys(client);
        resetWork(initialWorkState());
        status(client, "Enabled");
    }

    void pause(Minecraft client) {
        if (mode == Mode.OFF) {
            status(client, "Already off");
            return;
        }
        mode = Mode.PAUSED;
        pausedForUi = false;
        awaitingAi.clear();
        stopHoleEscape();
        stopMotionAndScreen(client);
        status(client, "Paused - press B to resume");
    }

    boolean pauseForUi(Minecraft client) {
        if (mode != Mode.ACTIVE) return false;
        mode = Mode.PAUSED;
        pausedForUi = true;
        awaitingAi.clear();
        stopHoleEscape();
        stopMotionAndScreen(client);
        status(client, "Paused while settings are open");
        return true;
    }

    void resumeAfterUi(Minecraft client) {
        if (mode != Mode.PAUSED || !pausedForUi || client.player == null || client.level == null) return;
        pausedForUi = false;
        mode = Mode.ACTIVE;
        navigator.enable(config.navigation);
        resetWork(stateForCurrentGoal());
        status(client, "Resumed after closing settings");
    }

    void disable(Minecraft client) {
        mode = Mode.OFF;
        pausedForUi = false;
        pendingChats.clear();
        awaitingAi.clear();
        unavailableClerics.clear();
        unavailableCustomVillagers.clear();
        clericRecheckTick = 0;
        oneShotAiTask = null;
        resetCustomProgress();
        resetSocialState(client);
        activeChatAction = Action.NONE;
        activeChatTargetPlayer = null;
        stopHoleEscape();
        stopMotionAndScreen(client);
        navigator.disableAndRestore();
        resetWork(initialWorkState());
        status(client, "Off");
    }

    void onDisconnect(Minecraft client) {
        mode = Mode.OFF;
        pausedForUi = false;
        pendingChats.clear();
        awaitingAi.clear();
        unavailableClerics.clear();
        unavailableCustomVillagers.clear();
        clericRecheckTick = 0;
        oneShotAiTask = null;
        resetCustomProgress();
        resetSocialState(client);
        activeChatAction = Action.NONE;
        activeChatTargetPlayer = null;
        stopHoleEscape();
        releaseControlledKeys(client);
        navigator.disableAndRestore();
        resetWork(initialWorkState());
    }

    void onChat(Minecraft client, String message, GameProfile sender) {
        if (mode != Mode.ACTIVE || client.player == null || client.level == null || sender == null) return;
        if (sender.id().equals(client.player.getUUID()) && consumeOutgoingReply(message)) return;
        Player senderEntity = client.level.players().stream()
                .filter(player -> player.getUUID().equals(sender.id()))
                .findFirst()
                .orElse(null);
        if (config.chat.nearbyVisiblePlayersOnly
                && (senderEntity == null || !isNearbyVisible(client.player, senderEntity))) return;
        enqueueMessage(message, null, sender.id());
    }

    void onGameMessage(Minecraft client, String message) {
        if (mode != Mode.ACTIVE || client.player == null) return;
        WhisperParser.parse(message).ifPresent(whisper -> {
            UUID sender = client.level == null ? null : client.level.players().stream()
                    .filter(player -> player.getGameProfile().name().equalsIgnoreCase(whisper.senderName()))
                    .map(Player::getUUID)
                    .findFirst()
                    .orElse(null);
            // Whispers are handled like chat, so the nearby-visible setting holds for them too.
            if (config.chat.nearbyVisiblePlayersOnly && (sender == null || client.level.players().stream()
                    .noneMatch(player -> player.getUUID().equals(sender) && isNearbyVisible(client.player, player)))) {
                return;
            }
            enqueueMessage(whisper.message(), null, sender);
        });
    }

    void tick(Minecraft client) {
        ticks++;
        if (client.player == null || client.level == null) {
            releaseControlledKeys(client);
            navigator.cancel();
            return;
        }
        if (mode != Mode.ACTIVE) return;
        if (tickHoleEscape(client)) return;
        detectHit(client);
        scanNearbySigns(client);
        drainAiResults(client);
        if (activeSignReply == null) processDueChat(client);
        if (!awaitingAi.isEmpty()) {
            navigator.cancel();
            releaseControlledKeys(client);
            return;
        }
        if (ticks < hitScanUntil) {
            if (nearestVisiblePlayer(client.player, client.level.players()) != null) {
                tickPlayerSafety(client);
                hitScanUntil = 0;
                return;
            }
            watchedPlayer = null;
            clearWatchedPlayerMotion();
            tickHitScan(client);
            return;
        }
        if (activeSignReply != null) {
            tickSignReply(client);
            return;
        }
        if (activeChatAction != Action.NONE) {
            tickChatAction(client);
            return;
        }
        if (tickPlayerSafety(client)) return;

        switch (state) {
            case FIND_CLERIC -> findVillager(client, VillagerProfession.CLERIC, WorkState.NAVIGATE_CLERIC);
            case NAVIGATE_CLERIC -> navigateToTarget(client, VillagerProfession.CLERIC,
                    WorkState.OPEN_CLERIC, WorkState.FIND_CLERIC);
            case OPEN_CLERIC -> openTarget(client, VillagerProfession.CLERIC,
                    WorkState.TRADE_CLERIC, WorkState.FIND_CLERIC);
            case TRADE_CLERIC -> tradeWithCleric(client);
            case FIND_FLETCHER -> findVillager(client, VillagerProfession.FLETCHER,
                    WorkState.NAVIGATE_FLETCHER);
            case NAVIGATE_FLETCHER -> navigateToTarget(client, VillagerProfession.FLETCHER,
                    WorkState.OPEN_FLETCHER, WorkState.FIND_FLETCHER);
            case OPEN_FLETCHER -> openTarget(client, VillagerProfession.FLETCHER,
                    WorkState.TRADE_FLETCHER, WorkState.FIND_FLETCHER);
            case TRADE_FLETCHER -> tradeWithFletcher(client);
            case ORDER_SEND -> sendOrderCommand(client);
            case ORDER_WORKFLOW -> runOrderWorkflow(client);
            case ORDER_WAIT_ROOT -> waitForOrderRoot(client);
            case ORDER_WAIT_ITEMS -> waitForOrderItems(client);
            case ORDER_WAIT_CONFIRM -> waitForOrderConfirmation(client);
            case ORDER_COLLECT -> collectOrder(client);
            case ORDER_CLOSE -> closeServerShop(client);
            case CUSTOM_FIND -> findCustomVillager(client);
            case CUSTOM_NAVIGATE -> navigateToCustomVillager(client);
            case CUSTOM_OPEN -> openCustomVillager(client);
            case CUSTOM_TRADE -> tradeCustomVillager(client);
            case WAIT_RESOURCES -> tickResourceWait(client);
            case BACKOFF -> {
                if (ticks >= nextActionTick) resetWork(backoffDestination);
            }
        }
    }

    private boolean tickHoleEscape(Minecraft client) {
        boolean inHole = isInEscapeHole(client);
        if (!inHole) {
            if (holeEscapeActive) {
                holeEscapeActive = false;
                manualHoleEscapeActive = false;
                holeEscapeTarget = null;
                navigator.setEmergencyHoleEscape(false);
                navigator.cancel();
                releaseControlledKeys(client);
                resetWork(stateForCurrentGoal());
                status(client, "Escaped the hole");
            }
            return false;
        }
        if (!config.navigation.allowEmergencyHoleEscape || ticks < holeEscapeCooldownUntil) {
            return false;
        }
        if (!holeEscapeActive) {
            holeEscapeActive = true;
            manualHoleEscapeActive = false;
            holeEscapeDeadline = ticks + config.navigation.holeEscapeTimeoutTicks;
            nextHoleEscapePathTick = 0;
            holeEscapeTarget = findHoleEscapeTarget(client);
            navigator.cancel();
            navigator.setEmergencyHoleEscape(true);
            closeManagedScreen(client);
            if (client.gui.screen() instanceof AbstractSignEditScreen signScreen) {
                signScreen.onClose();
            }
            activeSignReply = null;
            queuedChatActions.clear();
            activeChatAction = Action.NONE;
            activeChatTargetPlayer = null;
            status(client, "Trying to escape the hole");
        }
        if (ticks >= holeEscapeDeadline) {
            holeEscapeActive = false;
            manualHoleEscapeActive = false;
            holeEscapeTarget = null;
            holeEscapeCooldownUntil = ticks + config.navigation.holeEscapeCooldownTicks;
            navigator.setEmergencyHoleEscape(false);
            navigator.cancel();
            releaseControlledKeys(client);
            status(client, "Could not escape yet - will retry");
            return false;
        }
        BlockPos feet = client.player.blockPosition();
        Villager intendedVillager = currentTargetVillager(client);
        Vec3 preferredDirection = intendedVillager == null ? null
                : intendedVillager.position().subtract(Vec3.atCenterOf(feet));
        Optional<HoleEscapePlanner.Step> immediate = HoleEscapePlanner.immediateStep(feet,
                position -> isPassable(client, position),
                position -> isClimbableStep(client, position),
                preferredDirection);
        if (immediate.isPresent()) {
            HoleEscapePlanner.Step step = immediate.orElseThrow();
            if (!manualHoleEscapeActive) {
                navigator.cancel();
                navigator.setEmergencyHoleEscape(false);
                manualHoleEscapeActive = true;
                status(client, step.jump() ? "Jumping toward a hole exit"
                        : "Walking toward a hole exit");
            }
            releaseControlledKeys(client);
            Vec3 lookTarget = client.player.getEyePosition()
                    .add(step.direction().getStepX() * 4.0, 0,
                            step.direction().getStepZ() * 4.0);
            boolean facingExit = smoothLookAt(client.player, lookTarget,
                    config.safety.maxLookDegreesPerTick);
            client.options.keyUp.setDown(facingExit);
            client.options.keyJump.setDown(facingExit && step.jump());
            return true;
        }
        if (manualHoleEscapeActive) {
            releaseControlledKeys(client);
            navigator.setEmergencyHoleEscape(true);
            manualHoleEscapeActive = false;
        }
        if (holeEscapeTarget == null || ticks >= nextHoleEscapePathTick) {
            holeEscapeTarget = findHoleEscapeTarget(client);
            nextHoleEscapePathTick = ticks + config.navigation.repathIntervalTicks;
            if (holeEscapeTarget != null) navigator.pathTo(holeEscapeTarget, 1);
        }
        if (holeEscapeTarget != null) {
            smoothLookAt(client.player, Vec3.atCenterOf(holeEscapeTarget),
                    config.safety.maxLookDegreesPerTick);
        } else {
            releaseControlledKeys(client);
        }
        return true;
    }

    private void stopHoleEscape() {
        if (holeEscapeActive) navigator.setEmergencyHoleEscape(false);
        holeEscapeActive = false;
        manualHoleEscapeActive = false;
        holeEscapeTarget = null;
    }

    private boolean isInEscapeHole(Minecraft client) {
        BlockPos feet = client.player.blockPosition();
        if (isPassable(client, feet.below()) || !isPassable(client, feet) || !isPassable(client, feet.above())) {
            return false;
        }
        if (WaterObstaclePlanner.hasWaterOpening(feet,
                position -> client.level.getFluidState(position).is(FluidTags.WATER),
                position -> !client.level.getBlockState(position)
                        .getCollisionShape(client.level, position).isEmpty())) {
            return false;
        }
        int blockedSides = 0;
        for (Direction direction : new Direction[] {Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST}) {
            BlockPos side = feet.relative(direction);
            if (!client.level.getBlockState(side).getCollisionShape(client.level, side).isEmpty()) {
                blockedSides++;
            }
        }
        return blockedSides >= 3;
    }

    private BlockPos findHoleEscapeTarget(Minecraft client) {
        BlockPos feet = client.player.blockPosition();
        Villager intendedVillager = currentTargetVillager(client);
        Vec3 preferredDirection = intendedVillager == null ? null
                : intendedVillager.position().subtract(Vec3.atCenterOf(feet));
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int vertical = 1; vertical <= config.navigation.holeEscapeSearchHeight; vertical++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    if (x == 0 && z == 0) continue;
                    BlockPos candidate = feet.offset(x, vertical, z);
                    if (!isPassable(client, candidate)
                            || !isPassable(client, candidate.above())
                            || isPassable(client, candidate.below())) {
                        continue;
                    }
                    double score = holeEscapeScore(x, vertical, z, preferredDirection);
                    if (score < bestScore) {
                        best = candidate.immutable();
                        bestScore = score;
                    }
                }
            }
        }
        return best;
    }

    static double holeEscapeScore(int x, int vertical, int z, Vec3 preferredDirection) {
        double score = x * x + z * z + vertical * 1.5;
        if (preferredDirection == null) return score;
        Vec3 preferredHorizontal = new Vec3(preferredDirection.x, 0, preferredDirection.z);
        Vec3 candidateHorizontal = new Vec3(x, 0, z);
        if (preferredHorizontal.lengthSqr() <= 1.0e-6
                || candidateHorizontal.lengthSqr() <= 1.0e-6) {
            return score;
        }
        double alignment = preferredHorizontal.normalize()
                .dot(candidateHorizontal.normalize());
        return score - alignment * 4.0;
    }

    private boolean isPassable(Minecraft client, BlockPos position) {
        return client.level.getBlockState(position)
                .getCollisionShape(client.level, position).isEmpty()
                && client.level.getFluidState(position).isEmpty();
    }

    private boolean isClimbableStep(Minecraft client, BlockPos position) {
        VoxelShape shape = client.level.getBlockState(position)
                .getCollisionShape(client.level, position);
        return !shape.isEmpty() && shape.max(Direction.Axis.Y) <= 1.000001
                && client.level.getFluidState(position).isEmpty();
    }

    private boolean tickWaterObstacleJump(Minecraft client, Entity destination) {
        if (activeWaterJump == null) {
            if (ticks < waterJumpCooldownUntil
                    || !client.player.onGround() || client.player.isInWater()) return false;
            BlockPos feet = client.player.blockPosition();
            Optional<WaterObstaclePlanner.Gap> safeGap = findSafeWaterGap(client,
                    destination, feet);
            if (safeGap.isEmpty()) return false;
            activeWaterJump = safeGap.orElseThrow();
            waterJumpLanding = feet.relative(activeWaterJump.direction(),
                    activeWaterJump.waterBlocks() + 1).immutable();
            waterJumpDeadline = ticks + 100;
            waterJumpMovementStarted = false;
            waterCrossingUntilTick = 0;
            navigator.setWaterObstacleCrossing(false);
            navigator.cancel();
            status(client, "Jumping over water toward the villager");
        }
        if (client.player.onGround() && client.player.blockPosition().equals(waterJumpLanding)) {
            endWaterObstacleJump(client, false);
            status(client, "Crossed the water hole");
            return false;
        }
        if (ticks >= waterJumpDeadline
                || client.player.blockPosition().getY() < waterJumpLanding.getY()
                || (waterJumpMovementStarted && ticks + 15 >= waterJumpDeadline
                && client.player.isInWater())) {
            endWaterObstacleJump(client, true);
            status(client, "Finding another route across the water");
            return false;
        }
        releaseControlledKeys(client);
        Direction direction = activeWaterJump.direction();
        Vec3 lookTarget = client.player.getEyePosition()
                .add(direction.getStepX() * 4.0, 0, direction.getStepZ() * 4.0);
        boolean facing = smoothLookAt(client.player, lookTarget,
                config.safety.maxLookDegreesPerTick);
        if (facing && !waterJumpMovementStarted) {
            waterJumpMovementStarted = true;
            waterJumpDeadline = ticks + 35;
        }
        client.options.keyUp.setDown(facing);
        client.options.keyJump.setDown(facing);
        client.options.keySprint.setDown(facing && activeWaterJump.waterBlocks() == 2);
        return true;
    }

    private void endWaterObstacleJump(Minecraft client, boolean failed) {
        activeWaterJump = null;
        waterJumpLanding = null;
        waterJumpMovementStarted = false;
        if (failed) waterJumpCooldownUntil = ticks + 100;
        releaseControlledKeys(client);
        navigator.cancel();
        repathTick = 0;
    }

    private Optional<WaterObstaclePlanner.Gap> findSafeWaterGap(Minecraft client,
                                                                 Entity destination,
                                                                 BlockPos feet) {
        return WaterObstaclePlanner.safeGapToward(feet,
                position -> client.level.getFluidState(position).is(FluidTags.WATER),
                position -> isPassable(client, position),
                position -> hasSolidSupport(client, position),
                destination.position().subtract(Vec3.atCenterOf(feet)));
    }

    private void updateWaterObstacleRouting(Minecraft client, Entity destination) {
        BlockPos feet = client.player.blockPosition();
        Optional<WaterObstaclePlanner.Gap> safeGap = findSafeWaterGap(client,
                destination, feet);
        if (safeGap.isPresent()) waterCrossingUntilTick = ticks + 80;
        if (navigator.setWaterObstacleCrossing(ticks < waterCrossingUntilTick)) {
            navigator.cancel();
            repathTick = 0;
        }
    }

    private boolean hasSolidSupport(Minecraft client, BlockPos position) {
        VoxelShape shape = client.level.getBlockState(position)
                .getCollisionShape(client.level, position);
        return !shape.isEmpty() && shape.max(Direction.Axis.Y) >= 0.875
                && client.level.getFluidState(position).isEmpty();
    }

    private void findVillager(Minecraft client, ResourceKey<VillagerProfession> profession, WorkState destination) {
        if (profession == VillagerProfession.CLERIC
                && emeraldTargetCount > 0
                && TradeHelper.countItem(client.player.getInventory(), Items.EMERALD) < emeraldTargetCount) {
            resetWork(WorkState.FIND_FLETCHER);
            return;
        }
        if (profession == VillagerProfession.CLERIC && clericRecheckTick > 0) {
            if (ticks < clericRecheckTick) return;
            unavailableClerics.clear();
            clericRecheckTick = 0;
            status(client, "Rechecking all nearby Clerics");
        }
        if (ticks < nextActionTick) return;
        nextActionTick = ticks + config.navigation.scanIntervalTicks;
        Villager target = nearestVillager(client, profession);
        if (target == null) {
            if (profession == VillagerProfession.CLERIC && !unavailableClerics.isEmpty()) {
                clericRecheckTick = ticks + stockRecheckTicks();
                status(client, "All nearby Clerics are out of XP bottles - rechecking in "
                        + config.resources.stockRecheckMinutes + " minutes");
            } else if ((ticks - stateSince) % 200 < config.navigation.scanIntervalTicks) {
                status(client, "Looking for a Master " + readable(profession));
            }
            return;
        }
        targetVillager = target.getUUID();
        transition(destination);
        repathTick = 0;
    }

    private void navigateToTarget(Minecraft client, ResourceKey<VillagerProfession> profession,
                                  WorkState destination, WorkState failure) {
        Villager target = targetVillager(client, profession);
        if (target == null || ticks - stateSince > config.navigation.pathTimeoutTicks) {
            navigator.cancel();
            releaseControlledKeys(client);
            resetWork(failure);
            return;
        }
        double distanceSquared = client.player.distanceToSqr(target);
        double interactionRangeSquared = config.navigation.interactionRange
                * config.navigation.interactionRange;
        boolean inInteractionRange = distanceSquared <= interactionRangeSquared;
        boolean canSeeTarget = hasClearVillagerView(client, target);
        if (inInteractionRange && canSeeTarget && canTradeFromCurrentFluid(client)) {
            navigator.cancel();
            transition(destination);
            nextActionTick = ticks + 4;
            return;
        }
        if (tickWaterObstacleJump(client, target)) return;
        updateWaterObstacleRouting(client, target);
        if (tickHumanNavigationMotion(client, distanceSquared)) return;
        recoverStuckNavigation(client, target.getUUID());
        if (ticks >= repathTick || !navigator.isPathing()) {
            Optional<BlockPos> approach = bestVillagerInteractionPosition(client, target);
            int goalRadius = approach.isPresent() ? 0
                    : inInteractionRange && !canSeeTarget ? 1 : config.navigation.goalRadius;
            navigator.pathTo(approach.orElse(target.blockPosition()), goalRadius);
            repathTick = ticks + config.navigation.repathIntervalTicks;
        }
        smoothLookAt(client.player, target.getEyePosition(), config.safety.maxLookDegreesPerTick);
    }

    private void openTarget(Minecraft client, ResourceKey<VillagerProfession> profession,
                            WorkState destination, WorkState failure) {
        if (client.player.containerMenu instanceof MerchantMenu) {
            transition(destination);
            return;
        }
        Villager target = targetVillager(client, profession);
        double rangeSquared = config.navigation.interactionRange * config.navigation.interactionRange;
        if (target == null || client.player.distanceToSqr(target) > rangeSquared) {
            resetWork(failure);
            return;
        }
        if (!canTradeFromCurrentFluid(client)) {
            transition(navigationStateFor(profession));
            repathTick = 0;
            return;
        }
        if (!hasClearVillagerView(client, target)) {
            transition(navigationStateFor(profession));
            repathTick = 0;
            return;
        }
        boolean facing = smoothLookAt(client.player, target.getEyePosition(), config.safety.maxLookDegreesPerTick);
        Optional<EntityHitResult> hit = facing
                ? targetedVillagerHit(client, target)
                : Optional.empty();
        if (ticks >= nextActionTick && facing && client.gameMode != null && hit.isPresent()) {
            client.gameMode.interact(client.player, target,
                    hit.orElseThrow(), InteractionHand.MAIN_HAND);
            client.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
            nextActionTick = ticks + 20;
        }
        if (ticks - stateSince > config.trading.screenOpenTimeoutTicks) {
            closeManagedScreen(client);
            resetWork(failure);
        }
    }

    private void tradeWithCleric(Minecraft client) {
        MerchantMenu handler = merchantHandler(client);
        if (handler == null) {
            if (ticks - stateSince > config.trading.screenOpenTimeoutTicks) resetWork(WorkState.FIND_CLERIC);
            return;
        }
        if (handler.getOffers().isEmpty() || ticks < nextActionTick) return;

        if (tradePhase != 0 && tradeOfferIndex >= 0
                && tradeOfferIndex < handler.getOffers().size()) {
            MerchantOffer inProgress = handler.getOffers().get(tradeOfferIndex);
            if (TradeHelper.isExperienceBottleOffer(inProgress)) {
                tickTrade(client, handler, tradeOfferIndex, Items.EXPERIENCE_BOTTLE, WorkState.FIND_CLERIC);
                return;
            }
            tradePhase = 0;
            tradeOfferIndex = -1;
        }

        OptionalInt anyXpOffer = TradeHelper.findExperienceBottleOffer(handler);
        OptionalInt usableXpOffer = TradeHelper.findUsableExperienceBottleOffer(handler);
        if (anyXpOffer.isEmpty()) {
            skipUnavailableCleric(client, "Cleric has no XP-bottle trade - checking the next one");
            return;
        }
        if (usableXpOffer.isEmpty()) {
            skipUnavailableCleric(client, "Cleric is out of XP bottles - checking the next one");
            return;
        }
        MerchantOffer offer = handler.getOffers().get(usableXpOffer.getAsInt());
        if (!TradeHelper.hasRoomForTradeOutput(client.player.getInventory(), offer)) {
            failPaused(client, "No inventory room for XP bottles");
            return;
        }
        int emeraldCount = TradeHelper.countAvailable(client.player.getInventory(), handler, Items.EMERALD);
        if (!TradeHelper.canAffordExperienceBottle(client.player.getInventory(), handler, offer)) {
            int emeraldCost = offer.getCostA().getCount();
            int remainingUses = Math.max(1, offer.getMaxUses() - offer.getUses());
            int desiredEmeralds = (int) Math.min(config.resources.emeraldTarget,
                    (long) emeraldCost * remainingUses);
            LOGGER.info("Emerald shortage: emeralds={}, XP cost={}, remaining uses={}, target={}",
                    emeraldCount, emeraldCost, remainingUses, desiredEmeralds);
            handleEmeraldShortage(client, emeraldCost, desiredEmeralds, WorkState.FIND_CLERIC);
            return;
        }
        tickTrade(client, handler, usableXpOffer.getAsInt(), Items.EXPERIENCE_BOTTLE, WorkState.FIND_CLERIC);
    }

    private void tradeWithFletcher(Minecraft client) {
        MerchantMenu handler = merchantHandler(client);
        if (handler == null) {
            if (ticks - stateSince > config.trading.screenOpenTimeoutTicks) resetWork(WorkState.FIND_FLETCHER);
            return;
        }
        if (handler.getOffers().isEmpty() || ticks < nextActionTick) return;

        if (tradePhase == 0 && emeraldTargetCount > 0
                && TradeHelper.countItem(client.player.getInventory(), Items.EMERALD) >= emeraldTargetCount) {
            closeManagedScreen(client);
            emeraldTargetCount = 0;
            WorkState next = restockReturnState == null ? WorkState.FIND_CLERIC : restockReturnState;
            restockReturnState = null;
            resetWork(next);
            return;
        }
        if (tradePhase != 0 && orderMaterial != null) {
            if (tradeOfferIndex >= 0 && tradeOfferIndex < handler.getOffers().size()
                    && TradeHelper.isFletcherSaleOffer(handler.getOffers().get(tradeOfferIndex), orderMaterial)) {
                tickTrade(client, handler, tradeOfferIndex, Items.EMERALD, WorkState.FIND_FLETCHER);
                return;
            }
            tradePhase = 0;
            tradeOfferIndex = -1;
            orderMaterial = null;
        }

        FletcherChoice affordable = firstAffordableFletcherTrade(client, handler);
        if (affordable != null) {
            orderMaterial = affordable.material();
            tickTrade(client, handler, affordable.offerIndex(), Items.EMERALD, WorkState.FIND_FLETCHER);
            return;
        }

        FletcherChoice missing = firstUnaffordableFletcherTrade(client, handler);
        if (missing != null) {
            MerchantOffer offer = handler.getOffers().get(missing.offerIndex());
            closeManagedScreen(client);
            switch (config.resources.fletcherMaterialAction) {
                case "ORDER" -> beginOrder(client, missing.material(), offer.getCostA().getCount(), WorkState.FIND_FLETCHER);
                case "WAIT" -> beginResourceWait(client, missing.material(), offer.getCostA().getCount(), WorkState.FIND_FLETCHER);
                default -> failPaused(client, "Fletcher material missing: " + itemName(missing.material()));
            }
            return;
        }
        // Every usable trade is affordable here, so its emerald output is what lacks room.
        if (fletcherMaterials.stream()
                .anyMatch(item -> TradeHelper.findUsableFletcherSaleOffer(handler, item).isPresent())) {
            failPaused(client, "No inventory room for emeralds");
            return;
        }

        boolean hasAnyMatchingOffer = fletcherMaterials.stream()
                .anyMatch(item -> TradeHelper.findFletcherSaleOffer(handler, item).isPresent());
        closeManagedScreen(client);
        if (hasAnyMatchingOffer) backoff(client, WorkState.FIND_FLETCHER, "Fletcher trades need to restock");
        else failPaused(client, "That Master Fletcher has none of the configured material trades");
    }

    private void handleEmeraldShortage(Minecraft client, int requiredForTrade, int desiredRestock, WorkState resume) {
        if (resourceFallbackTask != null) {
            failPaused(client, "Configured restock task also needs emeralds");
            return;
        }
        int required = Math.max(1, requiredForTrade);
        switch (config.resources.emeraldAction) {
            case "FLETCHER" -> {
                emeraldTargetCount = Math.max(required, desiredRestock);
                restockReturnState = resume;
                closeManagedScreen(client);
                resetWork(WorkState.FIND_FLETCHER);
                status(client, "Getting emeralds from a Fletcher");
            }
            case "SELL_TASK" -> startConfiguredRestockTask(client, required, resume);
            case "SERVER_SHOP" -> {
                int current = TradeHelper.countItem(client.player.getInventory(), Items.EMERALD);
                int target = Math.max(required, desiredRestock);
                beginOrder(client, Items.EMERALD, Math.max(1, target - current), resume);
            }
            case "WAIT" -> beginResourceWait(client, Items.EMERALD, required, resume);
            default -> failPaused(client, "Not enough emeralds for the villager trade");
        }
    }

    private void startConfiguredRestockTask(Minecraft client, int requiredEmeralds, WorkState resume) {
        VillagerTask restock = new VillagerTask();
        restock.name = "Emerald restock";
        restock.profession = config.resources.emeraldVillagerProfession;
        restock.direction = "SELL";
        restock.itemId = config.resources.emeraldTradeItemId;
        // No item total (unlimited): restockNeededEmeralds ends the restock, not items sold.
        restock.quantity = 0;
        restock.itemsPerVillager = config.resources.emeraldItemsPerVillager;
        restock.minimumLevel = config.resources.emeraldMinimumLevel;
        restock.maximumLevel = config.resources.emeraldMaximumLevel;
        restock.maxEmeralds = 0;
        if (!VillagerTaskValidator.isValid(restock)) {
            failPaused(client, "Check the emerald villager and item settings");
            return;
        }
        resourceFallbackTask = VillagerTaskValidator.normalize(restock);
        restockReturnState = resume;
        restockNeededEmeralds = Math.max(requiredEmeralds, config.resources.emeraldTarget);
        restockBeforeEmeralds = TradeHelper.countItem(client.player.getInventory(), Items.EMERALD);
        restockVisits = 0;
        suspendedCustomTaskProgress = customTaskProgress;
        suspendedCustomEmeraldsSpent = customEmeraldsSpent;
        suspendedCustomVillagerProgress = customVillagerProgress;
        suspendedCustomProgressVillager = customProgressVillager;
        suspendedCustomRecheckTick = customRecheckTick;
        suspendedUnavailableCustomVillagers = new HashSet<>(unavailableCustomVillagers);
        customTaskProgress = 0;
        customVillagerProgress = 0;
        customProgressVillager = null;
        customEmeraldsSpent = 0;
        customRecheckTick = 0;
        unavailableCustomVillagers.clear();
        emeraldTargetCount = 0;
        closeManagedScreen(client);
        resetWork(WorkState.CUSTOM_FIND);
        status(client, "Restocking emeralds with " + resourceFallbackTask.name);
    }

    private void finishRestockTask(Minecraft client) {
        closeManagedScreen(client);
        int emeralds = TradeHelper.countItem(client.player.getInventory(), Items.EMERALD);
        if (emeralds <= restockBeforeEmeralds) {
            restoreSuspendedCustomProgress();
            clearResourceFallback();
            failPaused(client, "Restock task did not produce emeralds");
            return;
        }
        if (emeralds < restockNeededEmeralds) {
            restockVisits++;
            if (restockVisits >= Math.max(64, restockNeededEmeralds)) {
                restoreSuspendedCustomProgress();
                clearResourceFallback();
                failPaused(client, "Restock task could not collect enough emeralds");
                return;
            }
            restockBeforeEmeralds = emeralds;
            customTaskProgress = 0;
            customVillagerProgress = 0;
            customProgressVillager = null;
            customEmeraldsSpent = 0;
            unavailableCustomVillagers.clear();
            customRecheckTick = 0;
            resetWork(WorkState.CUSTOM_FIND);
            status(client, "Continuing emerald restock");
            return;
        }
        WorkState resume = restockReturnState == null ? WorkState.FIND_CLERIC : restockReturnState;
        restoreSuspendedCustomProgress();
        clearResourceFallback();
        resetWork(resume);
        status(client, "Emerald restock complete");
    }

    private void restoreSuspendedCustomProgress() {
        customTaskProgress = suspendedCustomTaskProgress;
        customEmeraldsSpent = suspendedCustomEmeraldsSpent;
        customVillagerProgress = suspendedCustomVillagerProgress;
        customProgressVillager = suspendedCustomProgressVillager;
        customRecheckTick = suspendedCustomRecheckTick;
        unavailableCustomVillagers.clear();
        unavailableCustomVillagers.addAll(suspendedUnavailableCustomVillagers);
    }

    private void clearResourceFallback() {
        resourceFallbackTask = null;
        restockReturnState = null;
        restockNeededEmeralds = 0;
        restockBeforeEmeralds = 0;
        restockVisits = 0;
        suspendedCustomVillagerProgress = 0;
        suspendedCustomProgressVillager = null;
        suspendedUnavailableCustomVillagers = Set.of();
    }

    private void handleCustomInputShortage(Minecraft client, MerchantMenu handler, MerchantOffer offer) {
        if ("PAUSE".equals(config.resources.customInputAction)) {
            failPaused(client, "Missing items for custom villager trade");
            return;
        }
        ItemStack missing = firstMissingPlainInput(client, handler, offer);
        beginResourceWait(client, missing == null ? null : missing.getItem(),
                missing == null ? 0 : missing.getCount(), WorkState.CUSTOM_FIND);
    }

    private ItemStack firstMissingPlainInput(Minecraft client, MerchantMenu handler, MerchantOffer offer) {
        for (ItemStack cost : new ItemStack[] {offer.getCostA(), offer.getCostB()}) {
            if (cost.isEmpty() || cost.getItem() == Items.EMERALD) continue;
            if (TradeHelper.countAvailable(client.player.getInventory(), handler, cost.getItem())
                    < cost.getCount()) {
                return cost;
            }
        }
        return null;
    }

    private void beginResourceWait(Minecraft client, Item item, int requiredCount, WorkState resume) {
        closeManagedScreen(client);
        navigator.cancel();
        resourceWaitReturnState = resume;
        resourceWaitItem = item;
        resourceWaitMinimumCount = requiredCount;
        resourceWaitInventoryFingerprint = inventoryFingerprint(client);
        resourceWaitNextNoticeTick = ticks + stockRecheckTicks();
        transition(WorkState.WAIT_RESOURCES);
        status(client, item == null ? "Waiting for matching trade inputs"
                : "Waiting for " + requiredCount + " " + itemName(item));
    }

    private void tickResourceWait(Minecraft client) {
        if (resourceWaitReturnState == null) {
            resetWork(initialWorkState());
            return;
        }
        if (ticks % 20 != 0) return;
        boolean ready = resourceWaitItem == null
                ? inventoryFingerprint(client) != resourceWaitInventoryFingerprint
                : TradeHelper.countItem(client.player.getInventory(), resourceWaitItem)
                >= resourceWaitMinimumCount;
        if (ready) {
            WorkState resume = resourceWaitReturnState;
            clearResourceWait();
            resetWork(resume);
            status(client, "Resources available - trying again");
        } else if (ticks >= resourceWaitNextNoticeTick) {
            resourceWaitNextNoticeTick = ticks + stockRecheckTicks();
            status(client, "Still waiting for trade resources");
        }
    }

    private int inventoryFingerprint(Minecraft client) {
        int hash = 1;
        for (ItemStack stack : client.player.getInventory().getNonEquipmentItems()) {
            hash = 31 * hash + stack.getItem().hashCode();
            hash = 31 * hash + stack.getCount();
            hash = 31 * hash + stack.getComponents().hashCode();
        }
        return hash;
    }

    private void clearResourceWait() {
        resourceWaitReturnState = null;
        resourceWaitItem = null;
        resourceWaitMinimumCount = 0;
        resourceWaitInventoryFingerprint = 0;
        resourceWaitNextNoticeTick = 0;
    }

    private long stockRecheckTicks() {
        return config.resources.stockRecheckMinutes * 60L * 20L;
    }

    private void findCustomVillager(Minecraft client) {
        VillagerTask task = activeCustomTask(client);
        if (task == null) return;
        if (customRecheckTick > 0) {
            if (ticks < customRecheckTick) return;
            unavailableCustomVillagers.clear();
            customVillagerProgress = 0;
            customProgressVillager = null;
            customRecheckTick = 0;
            status(client, "Rechecking villagers for " + task.name);
        }
        if (ticks < nextActionTick) return;
        nextActionTick = ticks + config.navigation.scanIntervalTicks;
        ResourceKey<VillagerProfession> profession = VillagerTaskValidator.professionKey(task.profession);
        Villager target = nearestCustomVillager(client, profession, task.minimumLevel, task.maximumLevel);
        if (target == null) {
            if (!unavailableCustomVillagers.isEmpty()) {
                customRecheckTick = ticks + stockRecheckTicks();
                status(client, "Matching villagers are out of stock - rechecking in "
                        + config.resources.stockRecheckMinutes + " minutes");
            } else if ((ticks - stateSince) % 200 < config.navigation.scanIntervalTicks) {
                status(client, "Looking for " + VillagerTaskValidator.professionDisplayName(task.profession));
            }
            return;
        }
        targetVillager = target.getUUID();
        if (!targetVillager.equals(customProgressVillager)) {
            customProgressVillager = targetVillager;
            customVillagerProgress = 0;
        }
        transition(WorkState.CUSTOM_NAVIGATE);
        repathTick = 0;
    }

    private void navigateToCustomVillager(Minecraft client) {
        VillagerTask task = activeCustomTask(client);
        if (task == null) return;
        ResourceKey<VillagerProfession> profession = VillagerTaskValidator.professionKey(task.profession);
        Villager target = targetCustomVillager(client, profession, task.minimumLevel, task.maximumLevel);
        if (target == null || ticks - stateSince > config.navigation.pathTimeoutTicks) {
            navigator.cancel();
            releaseControlledKeys(client);
            resetWork(WorkState.CUSTOM_FIND);
            return;
        }
        double rangeSquared = config.navigation.interactionRange * config.navigation.interactionRange;
        boolean inRange = client.player.distanceToSqr(target) <= rangeSquared;
        boolean visible = hasClearVillagerView(client, target);
        if (inRange && visible && canTradeFromCurrentFluid(client)) {
            navigator.cancel();
            transition(WorkState.CUSTOM_OPEN);
            nextActionTick = ticks + 4;
            return;
        }
        if (tickWaterObstacleJump(client, target)) return;
        updateWaterObstacleRouting(client, target);
        if (tickHumanNavigationMotion(client, client.player.distanceToSqr(target))) {
            return;
        }
        recoverStuckNavigation(client, target.getUUID());
        if (ticks >= repathTick || !navigator.isPathing()) {
            Optional<BlockPos> approach = bestVillagerInteractionPosition(client, target);
            int goalRadius = approach.isPresent() ? 0 : inRange && !visible ? 1 : config.navigation.goalRadius;
            navigator.pathTo(approach.orElse(target.blockPosition()), goalRadius);
            repathTick = ticks + config.navigation.repathIntervalTicks;
        }
        smoothLookAt(client.player, target.getEyePosition(), config.safety.maxLookDegreesPerTick);
    }

    private void openCustomVillager(Minecraft client) {
        if (client.player.containerMenu instanceof MerchantMenu) {
            transition(WorkState.CUSTOM_TRADE);
            return;
        }
        VillagerTask task = activeCustomTask(client);
        if (task == null) return;
        Villager target = targetCustomVillager(client,
                VillagerTaskValidator.professionKey(task.profession), task.minimumLevel, task.maximumLevel);
        double rangeSquared = config.navigation.interactionRange * config.navigation.interactionRange;
        if (target == null || client.player.distanceToSqr(target) > rangeSquared) {
            resetWork(WorkState.CUSTOM_FIND);
            return;
        }
        if (!canTradeFromCurrentFluid(client)) {
            transition(WorkState.CUSTOM_NAVIGATE);
            repathTick = 0;
            return;
        }
        if (!hasClearVillagerView(client, target)) {
            transition(WorkState.CUSTOM_NAVIGATE);
            repathTick = 0;
            return;
        }
        boolean facing = smoothLookAt(client.player, target.getEyePosition(), config.safety.maxLookDegreesPerTick);
        Optional<EntityHitResult> hit = facing
                ? targetedVillagerHit(client, target)
                : Optional.empty();
        if (ticks >= nextActionTick && facing && client.gameMode != null && hit.isPresent()) {
            client.gameMode.interact(client.player, target,
                    hit.orElseThrow(), InteractionHand.MAIN_HAND);
            client.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
            nextActionTick = ticks + 20;
        }
        if (ticks - stateSince > config.trading.screenOpenTimeoutTicks) {
            closeManagedScreen(client);
            resetWork(WorkState.CUSTOM_FIND);
        }
    }

    private void tradeCustomVillager(Minecraft client) {
        VillagerTask task = activeCustomTask(client);
        if (task == null) return;
        MerchantMenu handler = merchantHandler(client);
        if (handler == null) {
            if (ticks - stateSince > config.trading.screenOpenTimeoutTicks) {
                resetWork(WorkState.CUSTOM_FIND);
            }
            return;
        }
        if (handler.getOffers().isEmpty() || ticks < nextActionTick) return;
        if (tradeAttempts >= config.trading.maxTradeAttemptsPerVisit) {
            tradeAttempts = 0;
            skipUnavailableCustomVillager(client, "Trade visit limit reached");
            return;
        }

        Item item = VillagerTaskValidator.resolveItem(task.itemId);
        boolean buy = VillagerTaskValidator.isBuy(task);
        int offerIndex = -1;
        MerchantOffer offer = null;
        if (tradePhase != 0) {
            if (tradeOfferIndex >= 0 && tradeOfferIndex < handler.getOffers().size()) {
                MerchantOffer inProgress = handler.getOffers().get(tradeOfferIndex);
                if (matchesCustomOffer(inProgress, item, buy)) {
                    offerIndex = tradeOfferIndex;
                    offer = inProgress;
                }
            }
            if (offer == null) {
                tradePhase = 0;
                tradeOfferIndex = -1;
            }
        }
        if (offer == null) {
            OptionalInt anyOffer = TradeHelper.findOfferIndex(handler,
                    candidate -> matchesCustomOffer(candidate, item, buy));
            OptionalInt usableOffer = buy
                    ? TradeHelper.findUsableBuyOffer(handler, item)
                    : TradeHelper.findUsableSellOffer(handler, item);
            if (anyOffer.isEmpty()) {
                skipUnavailableCustomVillager(client, "Villager has no matching trade");
                return;
            }
            if (usableOffer.isEmpty()) {
                skipUnavailableCustomVillager(client, "Matching trade is out of stock");
                return;
            }
            offerIndex = usableOffer.getAsInt();
            offer = handler.getOffers().get(offerIndex);
            int emeraldCost = TradeHelper.emeraldCostPerUse(offer);
            if (buy && emeraldCost > 0
                    && customEmeraldsSpent + emeraldCost > task.maxEmeralds) {
                failPaused(client, "Custom task reached its emerald spending limit");
                return;
            }
            if (!TradeHelper.canAfford(client.player.getInventory(), handler, offer)) {
                int emeralds = TradeHelper.countAvailable(client.player.getInventory(),
                        handler, Items.EMERALD);
                if (buy && emeraldCost > emeralds) {
                    handleEmeraldShortage(client, emeraldCost, config.resources.emeraldTarget,
                            WorkState.CUSTOM_FIND);
                } else {
                    handleCustomInputShortage(client, handler, offer);
                }
                return;
            }
            if (!TradeHelper.hasRoomForTradeOutput(client.player.getInventory(), offer)) {
                failPaused(client, "No inventory room for custom villager trade");
                return;
            }
            int itemsPerUse = buy ? offer.getResult().getCount()
                    : TradeHelper.inputCountPerUse(offer, item);
            if (!TradeHelper.fitsPerVillagerLimit(customVillagerProgress, task.itemsPerVillager, itemsPerUse)) {
                skipUnavailableCustomVillager(client, "Per-villager item limit reached");
                return;
            }
        }

        Item expectedOutput = offer.getResult().getItem();
        switch (tradePhase) {
            case 0 -> {
                tradeOfferIndex = offerIndex;
                customBeforeMetric = TradeHelper.countItem(client.player.getInventory(), item);
                customBeforeEmeraldCount = TradeHelper.countAvailable(client.player.getInventory(),
                        handler, Items.EMERALD);
                if (TradeHelper.selectOffer(client, handler, offerIndex)) {
                    tradePhase = 1;
                    tradePhaseSince = ticks;
                    nextActionTick = ticks + tradeClickDelay(expectedOutput);
                }
            }
            case 1 -> {
                ItemStack output = handler.getSlot(TradeHelper.MERCHANT_OUTPUT_SLOT).getItem();
                if (output.getItem() == expectedOutput
                        && TradeHelper.takeOutput(client, handler)) {
                    tradePhase = 2;
                    tradePhaseSince = ticks;
                    nextActionTick = ticks + tradeClickDelay(expectedOutput);
                } else if (ticks - tradePhaseSince > config.trading.screenOpenTimeoutTicks) {
                    LOGGER.warn("Custom trade output did not appear: expected={}, offer={}", expectedOutput, tradeOfferIndex);
                    tradePhase = 0;
                    nextActionTick = ticks + config.trading.retryDelayTicks;
                } else {
                    TradeHelper.selectOffer(client, handler, tradeOfferIndex);
                    nextActionTick = ticks + tradeClickDelay(expectedOutput);
                }
            }
            case 2 -> {
                int afterMetric = TradeHelper.countItem(client.player.getInventory(), item);
                int emeraldsAfter = TradeHelper.countAvailable(client.player.getInventory(),
                        handler, Items.EMERALD);
                int emeraldsReceived = Math.max(0, emeraldsAfter - customBeforeEmeraldCount);
                MerchantOffer completedOffer = tradeOfferIndex >= 0
                        && tradeOfferIndex < handler.getOffers().size()
                        ? handler.getOffers().get(tradeOfferIndex) : offer;
                int gained = buy
                        ? Math.max(0, afterMetric - customBeforeMetric)
                        : emeraldsReceived > 0 ? TradeHelper.confirmedSoldItemCount(
                        TradeHelper.inputCountPerUse(completedOffer, item),
                        completedOffer.getResult().getCount(), emeraldsReceived) : 0;
                if (gained > 0) {
                    customTaskProgress += gained;
                    customVillagerProgress += gained;
                    customEmeraldsSpent += Math.max(0, customBeforeEmeraldCount - emeraldsAfter);
                    tradeAttempts++;
                    tradePhase = 0;
                    if (resourceFallbackTask != null
                            && TradeHelper.countItem(client.player.getInventory(), Items.EMERALD)
                            >= restockNeededEmeralds) {
                        finishRestockTask(client);
                    } else if (task.quantity > 0 && customTaskProgress >= task.quantity) {
                        completeCustomTask(client, task);
                    } else if (task.itemsPerVillager > 0
                            && customVillagerProgress >= task.itemsPerVillager) {
                        skipUnavailableCustomVillager(client, "Per-villager item limit reached");
                    } else {
                        nextActionTick = ticks + tradeClickDelay(expectedOutput);
                    }
                } else if (ticks - tradePhaseSince > config.trading.screenOpenTimeoutTicks) {
                    tradePhase = 0;
                    nextActionTick = ticks + config.trading.retryDelayTicks;
                    status(client, "The server did not confirm the villager trade - retrying");
                } else {
                    nextActionTick = ticks + 2;
                }
            }
            default -> tradePhase = 0;
        }
    }

    private boolean matchesCustomOffer(MerchantOffer offer, Item item, boolean buy) {
        return buy ? TradeHelper.isBuyOffer(offer, item)
                : TradeHelper.isSellOffer(offer, item);
    }

    private VillagerTask activeCustomTask(Minecraft client) {
        if (resourceFallbackTask != null) return resourceFallbackTask;
        if (oneShotAiTask != null) return oneShotAiTask;
        List<VillagerTask> tasks = config.automation.tasks;
        while (customTaskIndex < tasks.size() && !tasks.get(customTaskIndex).enabled) {
            customTaskIndex++;
        }
        if (customTaskIndex < tasks.size()) return tasks.get(customTaskIndex);
        if (config.automation.repeatCustomWorkflow && !tasks.isEmpty()) {
            customTaskIndex = 0;
            customTaskProgress = 0;
            customVillagerProgress = 0;
            customProgressVillager = null;
            customEmeraldsSpent = 0;
            while (customTaskIndex < tasks.size() && !tasks.get(customTaskIndex).enabled) {
                customTaskIndex++;
            }
            if (customTaskIndex < tasks.size()) return tasks.get(customTaskIndex);
        }
        mode = Mode.PAUSED;
        stopMotionAndScreen(client);
        status(client, tasks.isEmpty() ? "Add a villager task in the I menu" : "Custom workflow complete");
        return null;
    }

    private void completeCustomTask(Minecraft client, VillagerTask task) {
        closeManagedScreen(client);
        status(client, "Completed " + task.name);
        unavailableCustomVillagers.clear();
        customRecheckTick = 0;
        if (resourceFallbackTask != null) {
            finishRestockTask(client);
        } else if (oneShotAiTask != null) {
            oneShotAiTask = null;
            resetCustomProgress();
            resetWork(initialWorkState());
        } else {
            customTaskIndex++;
            customTaskProgress = 0;
            customVillagerProgress = 0;
            customProgressVillager = null;
            customEmeraldsSpent = 0;
            resetWork(WorkState.CUSTOM_FIND);
        }
    }

    private void skipUnavailableCustomVillager(Minecraft client, String reason) {
        if (targetVillager != null) {
            unavailableCustomVillagers.add(targetVillager);
        }
        closeManagedScreen(client);
        resetWork(WorkState.CUSTOM_FIND);
        status(client, reason + " - checking the next villager");
    }

    private void tickTrade(Minecraft client, MerchantMenu handler, int offerIndex,
                           Item expectedOutput, WorkState failure) {
        if (tradeAttempts >= config.trading.maxTradeAttemptsPerVisit) {
            closeManagedScreen(client);
            tradeAttempts = 0;
            resetWork(failure);
            return;
        }
        switch (tradePhase) {
            case 0 -> {
                tradeOfferIndex = offerIndex;
                beforeTradeOutput = TradeHelper.countItem(client.player.getInventory(), expectedOutput);
                if (TradeHelper.selectOffer(client, handler, offerIndex)) {
                    tradePhase = 1;
                    tradePhaseSince = ticks;
                    nextActionTick = ticks + tradeClickDelay(expectedOutput);
                }
            }
            case 1 -> {
                ItemStack output = handler.getSlot(TradeHelper.MERCHANT_OUTPUT_SLOT).getItem();
                if (output.getItem() == expectedOutput
                        && TradeHelper.takeOutput(client, handler)) {
                    tradePhase = 2;
                    tradePhaseSince = ticks;
                    nextActionTick = ticks + tradeClickDelay(expectedOutput);
                } else if (ticks - tradePhaseSince > config.trading.screenOpenTimeoutTicks) {
                    LOGGER.warn("Trade output did not appear: expected={}, offer={}, inputA={}, inputB={}, output={}",
                            expectedOutput, tradeOfferIndex,
                            handler.getSlot(TradeHelper.MERCHANT_FIRST_INPUT_SLOT).getItem(),
                            handler.getSlot(TradeHelper.MERCHANT_SECOND_INPUT_SLOT).getItem(),
                            handler.getSlot(TradeHelper.MERCHANT_OUTPUT_SLOT).getItem());
                    tradePhase = 0;
                    nextActionTick = ticks + config.trading.retryDelayTicks;
                } else {
                    // Reselect the offer before trying the output again.
                    TradeHelper.selectOffer(client, handler, tradeOfferIndex);
                    nextActionTick = ticks + tradeClickDelay(expectedOutput);
                }
            }
            case 2 -> {
                int after = TradeHelper.countItem(client.player.getInventory(), expectedOutput);
                if (after > beforeTradeOutput) {
                    tradeAttempts++;
                    tradePhase = 0;
                    nextActionTick = ticks + tradeClickDelay(expectedOutput);
                } else {
                    tradePhase = 0;
                    nextActionTick = ticks + config.trading.retryDelayTicks;
                }
            }
            default -> tradePhase = 0;
        }
    }

    private int tradeClickDelay(Item expectedOutput) {
        if (expectedOutput == Items.EXPERIENCE_BOTTLE) {
            return randomBetween(config.trading.xpBuyDelayMinimumTicks,
                    config.trading.xpBuyDelayMaximumTicks);
        }
        return config.trading.clickDelayTicks;
    }

    private FletcherChoice firstAffordableFletcherTrade(Minecraft client, MerchantMenu handler) {
        for (Item material : fletcherMaterials) {
            OptionalInt index = TradeHelper.findUsableFletcherSaleOffer(handler, material);
            if (index.isPresent()) {
                MerchantOffer offer = handler.getOffers().get(index.getAsInt());
                if (TradeHelper.canAfford(client.player.getInventory(), handler, offer)
                        && TradeHelper.hasRoomForTradeOutput(client.player.getInventory(), offer)) {
                    return new FletcherChoice(material, index.getAsInt());
                }
            }
        }
        return null;
    }

    private FletcherChoice firstUnaffordableFletcherTrade(Minecraft client, MerchantMenu handler) {
        for (Item material : fletcherMaterials) {
            OptionalInt index = TradeHelper.findUsableFletcherSaleOffer(handler, material);
            if (index.isPresent()) {
                MerchantOffer offer = handler.getOffers().get(index.getAsInt());
                if (!TradeHelper.canAfford(client.player.getInventory(), handler, offer)) {
                    return new FletcherChoice(material, index.getAsInt());
                }
            }
        }
        return null;
    }

    private void beginOrder(Minecraft client, Item material, int minimumReceived, WorkState returnState) {
        int before = TradeHelper.countItem(client.player.getInventory(), material);
        int capacity = TradeHelper.freeCapacity(client.player.getInventory(), new ItemStack(material));
        int desired = Math.min(config.orders.targetStacksPerItem * material.getDefaultMaxStackSize(), capacity);
        if (desired < Math.max(1, minimumReceived)) {
            failPaused(client, "Not enough inventory room for the requested server items");
            return;
        }
        orderMaterial = material;
        orderReturnState = returnState;
        beforeOrderCount = before;
        orderTargetCount = before + desired;
        orderMinimumReceived = Math.min(desired, Math.max(1, minimumReceived));
        lastOrderCount = before;
        previousMenuFingerprint = "";
        orderWorkflowIndex = 0;
        orderStepSince = ticks;
        transition(config.orders.workflowSteps.isEmpty() ? WorkState.ORDER_SEND : WorkState.ORDER_WORKFLOW);
    }

    private void runOrderWorkflow(Minecraft client) {
        if (orderWorkflowIndex >= config.orders.workflowSteps.size()) {
            int received = Math.max(0, TradeHelper.countItem(client.player.getInventory(), orderMaterial)
                    - beforeOrderCount);
            status(client, received > 0 ? "Collected " + received + " " + itemName(orderMaterial)
                    : "Server workflow finished");
            finishServerShop();
            return;
        }
        if (ticks < nextActionTick) return;

        BotConfig.ServerMenuStep step = config.orders.workflowSteps.get(orderWorkflowIndex);
        switch (step.type) {
            case "SEND_CHAT" -> runSendChatStep(client, step);
            case "WAIT_FOR_SCREEN" -> runWaitForScreenStep(client, step);
            case "CLICK_BUTTON" -> runClickNamedButtonStep(client, step);
            case "CLICK_ICON" -> runClickIconStep(client, step);
            case "CLICK_REQUESTED_ITEM" -> runClickRequestedItemStep(client);
            case "CLICK_CENTER_BUTTON" -> runClickCenterButtonStep(client);
            case "COLLECT_REQUESTED_ITEM" -> runCollectRequestedItemStep(client);
            case "WAIT_SECONDS" -> runWaitSecondsStep(step);
            case "CLOSE_SCREEN" -> runCloseScreenStep(client);
            default -> advanceOrderWorkflow();
        }
    }

    private void runSendChatStep(Minecraft client, BotConfig.ServerMenuStep step) {
        if (client.getConnection() == null) {
            failPaused(client, "Not connected to a server");
            return;
        }
        closeManagedScreen(client);
        String message = workflowText(step.value).trim();
        if (message.isEmpty()) {
            failOrderMenu(client, "The send-chat workflow step is empty");
            return;
        }
        if (message.startsWith("/")) {
            String command = message.substring(1).trim();
            if (command.isEmpty()) {
                failOrderMenu(client, "The workflow command is empty");
                return;
            }
            client.getConnection().sendCommand(command);
        } else {
            client.getConnection().sendChat(message);
        }
        advanceOrderWorkflow();
    }

    private void runWaitForScreenStep(Minecraft client, BotConfig.ServerMenuStep step) {
        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        List<String> words = workflowKeywords(step.value);
        if (screen != null && (words.isEmpty() || OrderMenuHelper.titleMatches(screen, words))
                && menuIsStable(screen)) {
            advanceOrderWorkflow();
            return;
        }
        failWorkflowStepOnTimeout(client, "Could not find the expected menu screen");
    }

    private void runClickNamedButtonStep(Minecraft client, BotConfig.ServerMenuStep step) {
        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        List<String> words = workflowKeywords(step.value);
        if (screen != null && !words.isEmpty() && menuIsStable(screen)
                && OrderMenuHelper.cursorIsEmpty(screen)) {
            OptionalInt slot = OrderMenuHelper.findNamedButton(screen, words);
            if (slot.isPresent() && OrderMenuHelper.clickMenuButton(client, screen, slot.getAsInt())) {
                advanceOrderWorkflow();
                return;
            }
        }
        failWorkflowStepOnTimeout(client, "Could not find button: " + workflowText(step.value));
    }

    private void runClickIconStep(Minecraft client, BotConfig.ServerMenuStep step) {
        String iconName = workflowText(step.value);
        List<Item> parsed = ItemNameListParser.parse(iconName).orElse(List.of());
        if (parsed.size() != 1) {
            failOrderMenu(client, "Icon item was not recognized: " + iconName);
            return;
        }
        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        if (screen != null && menuIsStable(screen) && OrderMenuHelper.cursorIsEmpty(screen)) {
            OptionalInt slot = OrderMenuHelper.findIconButton(screen, parsed.getFirst());
            if (slot.isPresent() && OrderMenuHelper.clickMenuButton(client, screen, slot.getAsInt())) {
                advanceOrderWorkflow();
                return;
            }
        }
        failWorkflowStepOnTimeout(client, "Could not find the " + iconName + " icon");
    }

    private void runClickRequestedItemStep(Minecraft client) {
        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        if (screen != null && menuIsStable(screen) && OrderMenuHelper.cursorIsEmpty(screen)) {
            OptionalInt slot = OrderMenuHelper.findMaterialButton(screen, orderMaterial,
                    OrderMenuHelper.keywordsFor(config.orders, orderMaterial));
            if (slot.isPresent() && OrderMenuHelper.clickMenuButton(client, screen, slot.getAsInt())) {
                advanceOrderWorkflow();
                return;
            }
        }
        failWorkflowStepOnTimeout(client, "Could not find requested item: " + itemName(orderMaterial));
    }

    private void runClickCenterButtonStep(Minecraft client) {
        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        if (screen != null && menuIsStable(screen) && OrderMenuHelper.cursorIsEmpty(screen)) {
            OptionalInt slot = OrderMenuHelper.findCentralChestButton(screen);
            if (slot.isPresent() && OrderMenuHelper.clickMenuButton(client, screen, slot.getAsInt())) {
                advanceOrderWorkflow();
                return;
            }
        }
        failWorkflowStepOnTimeout(client, "Could not find a chest button near the menu center");
    }

    private void runCollectRequestedItemStep(Minecraft client) {
        int count = TradeHelper.countItem(client.player.getInventory(), orderMaterial);
        if (count > lastOrderCount) {
            lastOrderCount = count;
            orderStepSince = ticks;
            resetMenuStability();
        }
        if (count >= orderTargetCount) {
            advanceOrderWorkflow();
            return;
        }

        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        if (screen != null && OrderMenuHelper.cursorIsEmpty(screen) && menuIsStable(screen)) {
            OptionalInt stack = OrderMenuHelper.findCollectableStack(screen, orderMaterial);
            boolean acted = stack.isPresent()
                    && OrderMenuHelper.quickMoveStack(client, screen, stack.getAsInt());
            if (!acted) {
                OptionalInt button = OrderMenuHelper.findMaterialButton(screen, orderMaterial,
                        OrderMenuHelper.keywordsFor(config.orders, orderMaterial));
                acted = button.isPresent()
                        && OrderMenuHelper.clickMenuButton(client, screen, button.getAsInt());
            }
            if (acted) {
                nextActionTick = ticks + config.orders.clickDelayTicks;
                resetMenuStability();
            }
        }
        if (ticks - orderStepSince > config.orders.deliveryTimeoutTicks) {
            int received = Math.max(0, count - beforeOrderCount);
            if (received >= orderMinimumReceived) {
                advanceOrderWorkflow();
            } else {
                failOrderMenu(client, "The requested items were not received");
            }
        }
    }

    private void runWaitSecondsStep(BotConfig.ServerMenuStep step) {
        double seconds;
        try {
            seconds = Double.parseDouble(step.value.trim());
        } catch (RuntimeException ignored) {
            seconds = 1;
        }
        long duration = Math.round(Mth.clamp(seconds, 0.1, 60) * 20);
        if (ticks - orderStepSince >= duration) advanceOrderWorkflow();
    }

    private void runCloseScreenStep(Minecraft client) {
        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        if (screen != null) {
            orderCloseClearTicks = 0;
            screen.onClose();
            nextActionTick = ticks + 6;
            failWorkflowStepOnTimeout(client, "The server menu kept reopening");
            return;
        }
        orderCloseClearTicks++;
        if (orderCloseClearTicks >= 4) advanceOrderWorkflow();
    }

    private void failWorkflowStepOnTimeout(Minecraft client, String message) {
        if (ticks - orderStepSince > config.orders.screenOpenTimeoutTicks) failOrderMenu(client, message);
    }

    private void advanceOrderWorkflow() {
        orderWorkflowIndex++;
        orderStepSince = ticks;
        orderCloseClearTicks = 0;
        nextActionTick = ticks + config.orders.clickDelayTicks;
        resetMenuStability();
    }

    private String workflowText(String value) {
        return (value == null ? "" : value)
                .replace("{item}", itemName(orderMaterial))
                .replace("{count}", Integer.toString(Math.max(1, orderMinimumReceived)));
    }

    private List<String> workflowKeywords(String value) {
        return Arrays.stream(workflowText(value).split("[,;|]+"))
                .map(String::trim)
                .filter(word -> !word.isEmpty())
                .toList();
    }

    private void sendOrderCommand(Minecraft client) {
        if (client.getConnection() == null) {
            failPaused(client, "Not connected to a server");
            return;
        }
        closeManagedScreen(client);
        client.getConnection().sendCommand(config.orders.command);
        transition(WorkState.ORDER_WAIT_ROOT);
        nextActionTick = ticks + config.orders.clickDelayTicks;
        resetMenuStability();
    }

    private void waitForOrderRoot(Minecraft client) {
        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        if (screen != null && OrderMenuHelper.titleMatches(screen, config.orders.orderMenuTitleKeywords)
                && menuIsStable(screen)) {
            OptionalInt button = OrderMenuHelper.findYourOrders(screen, config.orders.yourOrdersEntryKeywords);
            if (button.isPresent() && OrderMenuHelper.cursorIsEmpty(screen)) {
                String currentFingerprint = OrderMenuHelper.fingerprint(screen);
                if (!OrderMenuHelper.clickMenuButton(client, screen, button.getAsInt())) return;
                previousMenuFingerprint = currentFingerprint;
                transition(WorkState.ORDER_WAIT_ITEMS);
                nextActionTick = ticks + config.orders.clickDelayTicks;
                resetMenuStability();
                return;
            }
        }
        if (ticks - stateSince > config.orders.screenOpenTimeoutTicks) {
            failOrderMenu(client, "Could not find the configured menu button");
        }
    }

    private void waitForOrderItems(Minecraft client) {
        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        if (screen != null && ticks >= nextActionTick) {
            String currentFingerprint = OrderMenuHelper.fingerprint(screen);
            if (currentFingerprint.equals(previousMenuFingerprint)) {
                resetMenuStability();
            } else if (menuIsStable(screen)) {
                OptionalInt button = OrderMenuHelper.findMaterialButton(screen, orderMaterial,
                        OrderMenuHelper.keywordsFor(config.orders, orderMaterial));
                if (button.isPresent() && OrderMenuHelper.cursorIsEmpty(screen)
                        && OrderMenuHelper.clickMenuButton(client, screen, button.getAsInt())) {
                    previousMenuFingerprint = currentFingerprint;
                    transition(WorkState.ORDER_WAIT_CONFIRM);
                    nextActionTick = ticks + config.orders.clickDelayTicks;
                    resetMenuStability();
                    return;
                }
            }
        }
        if (ticks - stateSince > config.orders.screenOpenTimeoutTicks) {
            failOrderMenu(client, "Could not find " + itemName(orderMaterial) + " in the server menu");
        }
    }

    private void waitForOrderConfirmation(Minecraft client) {
        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        if (screen != null && ticks >= nextActionTick) {
            String currentFingerprint = OrderMenuHelper.fingerprint(screen);
            if (currentFingerprint.equals(previousMenuFingerprint)) {
                resetMenuStability();
            } else if (menuIsStable(screen)) {
                OptionalInt middleButton = OrderMenuHelper.findCentralChestButton(screen);
                if (middleButton.isPresent() && OrderMenuHelper.cursorIsEmpty(screen)
                        && OrderMenuHelper.clickMenuButton(client, screen, middleButton.getAsInt())) {
                    previousMenuFingerprint = currentFingerprint;
                    transition(WorkState.ORDER_COLLECT);
                    nextActionTick = ticks + config.orders.clickDelayTicks;
                    resetMenuStability();
                    return;
                }
            }
        }
        if (ticks - stateSince > config.orders.screenOpenTimeoutTicks) {
            failOrderMenu(client, "Could not find the configured confirmation button");
        }
    }

    private void collectOrder(Minecraft client) {
        int count = TradeHelper.countItem(client.player.getInventory(), orderMaterial);
        if (count > lastOrderCount) {
            lastOrderCount = count;
            stateSince = ticks;
            previousMenuFingerprint = "";
            resetMenuStability();
        }
        if (count >= orderTargetCount) {
            beginClosingServerShop(client, "Collected " + (count - beforeOrderCount) + " "
                    + itemName(orderMaterial));
            return;
        }

        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        if (screen != null && ticks >= nextActionTick && OrderMenuHelper.cursorIsEmpty(screen)) {
            String currentFingerprint = OrderMenuHelper.fingerprint(screen);
            if (currentFingerprint.equals(previousMenuFingerprint)) {
                resetMenuStability();
            } else if (menuIsStable(screen)) {
                boolean acted = false;
                OptionalInt stack = OrderMenuHelper.findCollectableStack(screen, orderMaterial);
                if (stack.isPresent()) {
                    acted = OrderMenuHelper.quickMoveStack(client, screen, stack.getAsInt());
                } else {
                    OptionalInt button = OrderMenuHelper.findMaterialButton(screen, orderMaterial,
                            OrderMenuHelper.keywordsFor(config.orders, orderMaterial));
                    if (button.isPresent()) acted = OrderMenuHelper.clickMenuButton(client, screen, button.getAsInt());
                }
                if (acted) {
                    previousMenuFingerprint = currentFingerprint;
                    resetMenuStability();
                    nextActionTick = ticks + config.orders.clickDelayTicks;
                }
            }
        }
        if (ticks - stateSince > config.orders.deliveryTimeoutTicks) {
            int received = Math.max(0, count - beforeOrderCount);
            if (received >= orderMinimumReceived) {
                beginClosingServerShop(client, "Collected " + received + " " + itemName(orderMaterial));
            } else {
                failOrderMenu(client, "Order delivery was not confirmed");
            }
        }
    }

    private void beginClosingServerShop(Minecraft client, String completionMessage) {
        orderCompletionMessage = completionMessage;
        orderCloseClearTicks = 0;
        transition(WorkState.ORDER_CLOSE);
        nextActionTick = ticks;
        status(client, "Closing the server menu");
    }

    private void closeServerShop(Minecraft client) {
        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        if (screen != null) {
            orderCloseClearTicks = 0;
            if (ticks >= nextActionTick) {
                screen.onClose();
                nextActionTick = ticks + 6;
            }
            if (ticks - stateSince > config.orders.screenOpenTimeoutTicks) {
                failPaused(client, "The server menu kept reopening - paused safely");
            }
            return;
        }

        orderCloseClearTicks++;
        if (orderCloseClearTicks < 4) return;
        String completionMessage = orderCompletionMessage;
        finishServerShop();
        status(client, completionMessage);
    }

    private void finishServerShop() {
        WorkState next = orderReturnState == null ? WorkState.FIND_FLETCHER : orderReturnState;
        resetWork(next);
    }

    private boolean menuIsStable(ContainerScreen screen) {
        String fingerprint = OrderMenuHelper.fingerprint(screen);
        if (fingerprint.equals(menuFingerprint)) {
            stableMenuTicks++;
        } else {
            menuFingerprint = fingerprint;
            stableMenuTicks = 0;
        }
        return stableMenuTicks >= 2;
    }

    private void resetMenuStability() {
        menuFingerprint = "";
        stableMenuTicks = 0;
    }

    private static List<Item> configuredFletcherMaterials(List<String> itemIds) {
        List<Item> configured = itemIds.stream()
                .map(BotController::supportedFletcherMaterial)
                .filter(item -> item != null)
                .distinct()
                .toList();
        return configured.isEmpty() ? DEFAULT_FLETCHER_MATERIALS : configured;
    }

    private static Item supportedFletcherMaterial(String itemId) {
        return VillagerTaskValidator.findItem(itemId).orElse(null);
    }

    private void enqueueMessage(String message, SignReplyTarget signTarget, UUID senderPlayer) {
        if (message == null || message.isBlank()) return;
        lastPlayerRequest = concisePlayerRequest(message);
        if (signTarget == null && pendingChats.stream().anyMatch(pending -> pending.signTarget() == null
                && pending.message().equalsIgnoreCase(message))) return;
        if (pendingChats.size() >= 8) pendingChats.removeFirst();
        long delay = randomBetween(20, config.chat.replyDelayTicks);
        pendingChats.addLast(new PendingChat(message, ChatCommandParser.parsePlan(message), signTarget,
                senderPlayer, ticks + delay));
    }

    private static String concisePlayerRequest(String message) {
        String cleaned = message.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        return cleaned.length() <= 80 ? cleaned : cleaned.substring(0, 77) + "...";
    }

    private void scanNearbySigns(Minecraft client) {
        if (activeSignReply != null || watchedPlayer == null || ticks < nextSignScanTick) return;
        nextSignScanTick = ticks + config.chat.signScanIntervalTicks;
        int radius = config.chat.signScanRadius;
        BlockPos center = client.player.blockPosition();
        Set<String> scanned = new HashSet<>();
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius))) {
            if (!(client.level.getBlockEntity(pos) instanceof SignBlockEntity sign)) continue;
            SignTextSlot slot = sign.getSlotPlayerIsFacing(client.player);
            boolean front = slot == SignTextSlot.FRONT;
            scanSignSide(client.player, pos, front, sign.getText(slot), scanned);
        }
        nearbySignText.keySet().retainAll(scanned);
        signReplyIgnoreUntil.keySet().retainAll(scanned);
    }

    private void scanSignSide(LocalPlayer viewer, BlockPos pos, boolean front,
                              SignText sign, Set<String> scanned) {
        String key = pos.asLong() + ":" + (front ? "front" : "back");
        scanned.add(key);

        String[] lines = new String[4];
        StringBuilder text = new StringBuilder();
        List<Component> messages = sign.getMessages(false);
        for (int index = 0; index < lines.length; index++) {
            String value = messages.get(index).getString().trim();
            lines[index] = value;
            if (!value.isEmpty()) {
                if (!text.isEmpty()) text.append(' ');
                text.append(value);
            }
        }

        String message = text.toString();
        String previous = nearbySignText.put(key, message);
        Long ignoreUntil = signReplyIgnoreUntil.get(key);
        if (ignoreUntil != null) {
            if (ticks < ignoreUntil) return;
            signReplyIgnoreUntil.remove(key);
        }
        String handledKey = key + "|" + message;
        if (message.isEmpty() || message.equals(previous) || !handledSignMessages.add(handledKey)) return;

        Vec3 signCenter = Vec3.atCenterOf(pos);
        socialLookTarget = signCenter;
        socialLookUntil = ticks + randomBetween(config.chat.signReadDelayMinimumTicks,
                config.chat.signReadDelayMaximumTicks);
        Vec3 fromSign = viewer.position().subtract(signCenter);
        Vec3 horizontal = new Vec3(fromSign.x, 0, fromSign.z);
        BlockPos approach = horizontal.lengthSqr() > 0.01
                ? BlockPos.containing(signCenter.add(horizontal.normalize().scale(2.0)))
                : viewer.blockPosition();
        enqueueMessage(message, new SignReplyTarget(pos.immutable(), approach,
                front, lines, key), watchedPlayer);
    }

    private void resetSocialState(Minecraft client) {
        watchedPlayer = null;
        clearWatchedPlayerMotion();
        previousHurtTime = client.player == null ? 0 : client.player.hurtTime;
        hitScanUntil = 0;
        departureScanUntil = 0;
        socialLookTarget = null;
        socialLookUntil = 0;
        nextSocialLookTick = ticks;
        pendingChats.clear();
        queuedChatActions.clear();
        activeChatTargetPlayer = null;
        outgoingReplies.clear();
        suppressedActions.clear();
        nearbySignText.clear();
        signReplyIgnoreUntil.clear();
        handledSignMessages.clear();
        activeSignReply = null;
        nextSignScanTick = ticks;
        lastReplyTick = Long.MIN_VALUE / 2;
    }

    private void clearWatchedPlayerMotion() {
        lastWatchedPosition = null;
        pendingLookTarget = null;
        currentLookTarget = null;
        nextHeadMoveTick = 0;
        safetyCrouchesRemaining = 0;
        safetyCrouchDown = false;
        nextSafetyCrouchTick = 0;
        nextSocialMoveTick = 0;
        socialMoveUntil = 0;
        socialMoveKind = 0;
    }

    private void suppressAction(Minecraft client, Action action) {
        if (action == Action.STOP) {
            queuedChatActions.clear();
            for (Action candidate : Action.values()) {
                if (candidate != Action.NONE && candidate != Action.STOP) {
                    suppressedActions.add(candidate);
                }
            }
        } else if (action != Action.NONE) {
            suppressedActions.add(action);
            queuedChatActions.removeIf(queued -> queued.action() == action);
        }
        if (action == Action.STOP || activeChatAction == action) {
            activeChatAction = Action.NONE;
            activeChatTargetPlayer = null;
            actionTicksRemaining = 0;
            actionDegreesRemaining = 0;
            navigator.cancel();
            releaseControlledKeys(client);
        }
        if (action == Action.CROUCH || action == Action.STOP) {
            safetyCrouchesRemaining = 0;
            safetyCrouchDown = false;
            client.options.keyShift.setDown(false);
        }
    }

    private static int randomBetween(int minimum, int maximum) {
        if (maximum <= minimum) return minimum;
        return ThreadLocalRandom.current().nextInt(minimum, maximum + 1);
    }

    private static String randomReply(String... replies) {
        return replies[ThreadLocalRandom.current().nextInt(replies.length)];
    }

    private boolean consumeOutgoingReply(String message) {
        outgoingReplies.removeIf(outgoing -> outgoing.expiresAt() < ticks);
        return outgoingReplies.removeIf(outgoing -> outgoing.message().equalsIgnoreCase(message));
    }

    private boolean tickPlayerSafety(Minecraft client) {
        Player visible = trackedOrVisiblePlayer(client.player, client.level.players());
        if (visible != null) {
            if (!visible.getUUID().equals(watchedPlayer)) {
                watchedPlayer = visible.getUUID();
                departureScanUntil = 0;
                nextSocialLookTick = ticks + randomBetween(
                        config.safety.socialLookIntervalMinimumTicks,
                        config.safety.socialLookIntervalMaximumTicks);
                lastWatchedPosition = null;
                pendingLookTarget = visible.getEyePosition();
                currentLookTarget = null;
                nextHeadMoveTick = ticks + randomBetween(
                        config.safety.headTrackingDelayMinimumTicks,
                        config.safety.headTrackingDelayMaximumTicks);
                safetyCrouchesRemaining = suppressedActions.contains(Action.CROUCH)
                        ? 0
                        : randomBetween(config.safety.detectionCrouchMinimum,
                        config.safety.detectionCrouchMaximum);
                safetyCrouchDown = false;
                nextSafetyCrouchTick = ticks + randomBetween(2, 6);
                nextSocialMoveTick = ticks + randomBetween(60, 180);
                navigator.cancel();
                closeManagedScreen(client);
                releaseControlledKeys(client);
                resetWork(stateForCurrentGoal());
            }
            releaseControlledKeys(client);
            departureScanUntil = 0;
            Vec3 position = visible.position();
            if (lastWatchedPosition == null
                    || position.distanceToSqr(lastWatchedPosition) > 0.0025) {
                lastWatchedPosition = position;
                pendingLookTarget = visible.getEyePosition();
                if (nextHeadMoveTick <= ticks) {
                    nextHeadMoveTick = ticks + randomBetween(
                            config.safety.headTrackingDelayMinimumTicks,
                            config.safety.headTrackingDelayMaximumTicks);
                }
            }
            if (pendingLookTarget != null && ticks >= nextHeadMoveTick) {
                currentLookTarget = pendingLookTarget;
                pendingLookTarget = null;
            }
            if (ticks >= nextSocialLookTick) {
                float glanceYaw = client.player.getYRot() + randomBetween(55, 125)
                        * (ThreadLocalRandom.current().nextBoolean() ? 1 : -1);
                double radians = Math.toRadians(glanceYaw);
                socialLookTarget = client.player.getEyePosition().add(
                        -Math.sin(radians) * 6.0, 0, Math.cos(radians) * 6.0);
                socialLookUntil = ticks + config.safety.socialLookDurationTicks;
                nextSocialLookTick = ticks + randomBetween(
                        config.safety.socialLookIntervalMinimumTicks,
                        config.safety.socialLookIntervalMaximumTicks);
            }
            if (socialLookTarget != null && ticks < socialLookUntil) {
                smoothLookAt(client.player, socialLookTarget,
                        config.safety.maxLookDegreesPerTick);
            } else if (currentLookTarget != null) {
                socialLookTarget = null;
                smoothLookAt(client.player, currentLookTarget,
                        config.safety.maxLookDegreesPerTick);
            }
            tickHumanSocialMove(client);
            tickDetectionCrouches();
            if (safetyCrouchDown && !suppressedActions.contains(Action.CROUCH)) {
                client.options.keyShift.setDown(true);
            }
            return true;
        }

        if (watchedPlayer != null) {
            releaseControlledKeys(client);
            if (departureScanUntil == 0) {
                departureScanUntil = ticks + Math.max(config.safety.resumeDelayTicks,
                        config.safety.departureScanTicks);
                socialLookTarget = null;
                socialLookUntil = 0;
            }
            if (ticks < departureScanUntil) {
                client.player.setYRot(client.player.getYRot()
                        + config.safety.departureScanDegreesPerTick);
                return true;
            }
            watchedPlayer = null;
            departureScanUntil = 0;
            clearWatchedPlayerMotion();
            resetWork(stateForCurrentGoal());
        }
        return false;
    }

    private void tickHumanSocialMove(Minecraft client) {
        if (ticks >= socialMoveUntil && ticks >= nextSocialMoveTick) {
            socialMoveKind = randomBetween(1, 4);
            socialMoveUntil = ticks + randomBetween(4, 9);
            nextSocialMoveTick = ticks + randomBetween(100, 280);
            if (socialMoveKind == 4) {
                float turn = ThreadLocalRandom.current().nextBoolean() ? 150 : -150;
                double radians = Math.toRadians(client.player.getYRot() + turn);
                socialLookTarget = client.player.getEyePosition().add(
                        -Math.sin(radians) * 6.0, 0, Math.cos(radians) * 6.0);
                socialLookUntil = ticks + randomBetween(12, 24);
                socialMoveUntil = ticks;
            }
        }
        if (ticks >= socialMoveUntil || socialMoveKind == 0) return;
        Action action = switch (socialMoveKind) {
            case 1 -> Action.WALK_BACKWARD;
            case 2 -> Action.STRAFE_LEFT;
            default -> Action.STRAFE_RIGHT;
        };
        if (suppressedActions.contains(action) || !safeSocialStep(client, socialMoveKind)) {
            socialMoveUntil = ticks;
            return;
        }
        switch (socialMoveKind) {
            case 1 -> client.options.keyDown.setDown(true);
            case 2 -> client.options.keyLeft.setDown(true);
            default -> client.options.keyRight.setDown(true);
        }
    }

    private boolean safeSocialStep(Minecraft client, int kind) {
        double angle = Math.toRadians(client.player.getYRot());
        Vec3 forward = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
        Vec3 direction = switch (kind) {
            case 1 -> forward.scale(-1.0);
            case 2 -> new Vec3(forward.z, 0, -forward.x);
            default -> new Vec3(-forward.z, 0, forward.x);
        };
        Vec3 destination = client.player.position().add(direction.scale(0.75));
        BlockPos feet = BlockPos.containing(destination.x, destination.y, destination.z);
        return isPassable(client, feet)
                && isPassable(client, feet.above())
                && !isPassable(client, feet.below())
                && client.level.getFluidState(feet).isEmpty();
    }

    private Player trackedOrVisiblePlayer(LocalPlayer self, List<? extends Player> players) {
        if (watchedPlayer != null) {
            Player tracked = players.stream()
                    .filter(player -> player != self && player.getUUID().equals(watchedPlayer))
                    .filter(player -> !player.isSpectator() && !player.isInvisible())
                    .filter(player -> isNearbyWithLineOfSight(self, player))
                    .findFirst()
                    .orElse(null);
            if (tracked != null) return tracked;
        }
        return nearestVisiblePlayer(self, players);
    }

    private void detectHit(Minecraft client) {
        int hurtTime = client.player.hurtTime;
        if (hurtTime > previousHurtTime) {
            hitScanUntil = ticks + config.safety.hitScanTicks;
            activeChatAction = Action.NONE;
            activeChatTargetPlayer = null;
            queuedChatActions.clear();
            actionTicksRemaining = 0;
            navigator.cancel();
            closeManagedScreen(client);
            releaseControlledKeys(client);
            resetWork(stateForCurrentGoal());
        }
        previousHurtTime = hurtTime;
    }

    private void tickHitScan(Minecraft client) {
        releaseControlledKeys(client);
        client.player.setYRot(client.player.getYRot()
                + config.safety.hitScanDegreesPerTick);
    }

    private void tickDetectionCrouches() {
        if (suppressedActions.contains(Action.CROUCH)) {
            safetyCrouchesRemaining = 0;
            safetyCrouchDown = false;
            return;
        }
        if (ticks < nextSafetyCrouchTick) return;
        if (safetyCrouchDown) {
            safetyCrouchDown = false;
            safetyCrouchesRemaining--;
            nextSafetyCrouchTick = ticks + config.safety.crouchGapTicks;
        } else if (safetyCrouchesRemaining > 0) {
            safetyCrouchDown = true;
            nextSafetyCrouchTick = ticks + config.safety.crouchDownTicks;
        }
    }

    private Player nearestVisiblePlayer(LocalPlayer self, List<? extends Player> players) {
        return players.stream()
                .filter(player -> player != self)
                .filter(player -> !player.isSpectator() && !player.isInvisible())
                .filter(player -> isNearbyVisible(self, player))
                .min(Comparator.comparingDouble(self::distanceToSqr))
                .orElse(null);
    }

    private Player nearestVisiblePlayerNearSign(LocalPlayer self, List<? extends Player> players,
                                                Vec3 signPosition) {
        double radiusSquared = config.safety.nearbyPlayerRadius * config.safety.nearbyPlayerRadius;
        return players.stream()
                .filter(player -> player != self)
                .filter(player -> !player.isSpectator() && !player.isInvisible())
                .filter(player -> player.position().distanceToSqr(signPosition) <= radiusSquared)
                .filter(player -> isNearbyVisible(self, player))
                .min(Comparator.comparingDouble(player -> player.position().distanceToSqr(signPosition)))
                .orElse(null);
    }

    private boolean isNearbyVisible(LocalPlayer self, Player other) {
        if (!isNearbyWithLineOfSight(self, other)) return false;
        if (config.safety.viewConeDegrees >= 359.9) return true;
        Vec3 direction = other.getEyePosition()
                .subtract(self.getEyePosition())
                .normalize();
        double minimumDot = Math.cos(Math.toRadians(config.safety.viewConeDegrees / 2.0));
        return self.getLookAngle().dot(direction) >= minimumDot;
    }

    private boolean isNearbyWithLineOfSight(LocalPlayer self, Player other) {
        if (self.distanceToSqr(other)
                > config.safety.nearbyPlayerRadius * config.safety.nearbyPlayerRadius) return false;
        return !config.safety.requireLineOfSight || self.hasLineOfSight(other);
    }

    private void processDueChat(Minecraft client) {
        PendingChat pending = pendingChats.peekFirst();
        if (pending == null || pending.dueTick() > ticks
                || ticks - lastReplyTick < config.chat.minimumReplyIntervalTicks) return;

        if (client.getConnection() == null) {
            pendingChats.removeFirst();
            return;
        }
        if (pending.plan().steps().isEmpty() && submitToAi(pending)) {
            pendingChats.removeFirst();
            return;
        }
        pendingChats.removeFirst();
        handlePendingLocally(client, pending);
    }

    private void handlePendingLocally(Minecraft client, PendingChat pending) {
        CommandPlan plan = pending.plan();
        Instruction instruction = plan.primaryInstruction();
        boolean blocked = queueCommandPlan(client, pending, plan);
        String reply = replyFor(pending.message(), instruction, blocked);
        if (reply.isEmpty() && pending.signTarget() != null) {
            reply = randomReply("yeah", "ok", "real");
        }
        deliverReply(client, pending, reply);
        startQueuedActionIfIdle(client);
    }

    private boolean queueCommandPlan(Minecraft client, PendingChat pending, CommandPlan plan) {
        boolean blocked = false;
        for (PlannedInstruction step : plan.steps()) {
            Instruction instruction = step.instruction();
            if (instruction.negated() || instruction.action() == Action.STOP) {
                suppressAction(client, instruction.action());
                continue;
            }
            if (suppressedActions.contains(instruction.action())) {
                blocked = true;
                continue;
            }
            for (int repetition = 0; repetition < step.repetitions()
                    && queuedChatActions.size() < 60; repetition++) {
                UUID targetPlayer = pending.senderPlayer() != null
                        ? pending.senderPlayer() : watchedPlayer;
                queuedChatActions.addLast(new QueuedChatAction(
                        instruction.action(), targetPlayer));
            }
        }
        return blocked;
    }

    private boolean submitToAi(PendingChat pending) {
        if (aiAssistant == null || !config.ai.enabled
                || ticks - lastAiRequestTick < config.ai.minimumRequestIntervalTicks) return false;
        if ((pending.signTarget() == null && !config.ai.replyToChat)
                || (pending.signTarget() != null && !config.ai.replyToSigns)) return false;
        String message = pending.message();
        if (message.length() > config.ai.maxInputCharacters) {
            message = message.substring(0, config.ai.maxInputCharacters);
        }
        AiAssistant.Settings settings;
        try {
            settings = new AiAssistant.Settings(true, config.ai.endpoint, config.ai.model,
                    config.ai.requestTimeoutSeconds, config.ai.maxOutputTokens);
        } catch (IllegalArgumentException exception) {
            return false;
        }
        OptionalLong request = aiAssistant.submit(settings, message);
        if (request.isEmpty()) return false;
        awaitingAi.put(request.getAsLong(), pending);
        lastAiRequestTick = ticks;
        return true;
    }

    private void drainAiResults(Minecraft client) {
        if (aiAssistant == null) return;
        for (AiAssistant.Result result : aiAssistant.drainCompleted()) {
            PendingChat pending = awaitingAi.remove(result.requestId());
            if (pending == null) continue;
            if (!result.successful()) {
                // A failed request falls back to the local parser and reply generator.
                handlePendingLocally(client, pending);
                continue;
            }

            boolean authorized = aiActionAuthorized(client, pending);
            if (authorized && config.ai.allowMovementActions
                    && !result.movement().isBlank()) {
                queueCommandPlan(client, pending, ChatCommandParser.parsePlan(result.movement()));
            }
            if (authorized && config.ai.allowVillagerTasks
                    && result.villagerTask().isPresent()) {
                AiAssistant.VillagerTask requested = result.villagerTask().orElseThrow();
                VillagerTask task = new VillagerTask();
                task.name = "AI " + requested.direction().toLowerCase(Locale.ROOT)
                        + " " + requested.quantity() + " " + requested.itemId();
                task.profession = requested.profession();
                task.direction = requested.direction();
                task.itemId = requested.itemId();
                task.quantity = requested.quantity();
                task.minimumLevel = requested.minimumLevel();
                task.maximumLevel = requested.maximumLevel();
                task.maxEmeralds = requested.maxEmeralds();
                if (VillagerTaskValidator.isValid(task)) {
                    startOneShotAiTask(client, task);
                }
            }
            String reply = sanitizeAiReply(result.reply());
            if (reply.isEmpty()) {
                reply = replyFor(pending.message(), pending.plan().primaryInstruction(), false);
            }
            deliverReply(client, pending, reply);
            startQueuedActionIfIdle(client);
        }
    }

    private boolean aiActionAuthorized(Minecraft client, PendingChat pending) {
        if (pending.signTarget() != null && !config.ai.allowSignActions) return false;
        UUID sender = pending.senderPlayer() != null ? pending.senderPlayer() : watchedPlayer;
        if (sender == null) return false;
        Player player = client.level.players().stream()
                .filter(candidate -> candidate.getUUID().equals(sender))
                .findFirst()
                .orElse(null);
        return player != null && isNearbyWithLineOfSight(client.player, player);
    }

    private String sanitizeAiReply(String reply) {
        if (reply == null) return "";
        String cleaned = reply.replace('\r', ' ')
                .replace('\n', ' ')
                .replace(".", "")
                .replace(",", "")
                .replaceAll("\\s+", " ")
                .trim();
        if (cleaned.length() > config.chat.maxReplyCharacters) {
            cleaned = cleaned.substring(0, config.chat.maxReplyCharacters).trim();
        }
        return cleaned;
    }

    private void deliverReply(Minecraft client, PendingChat pending, String reply) {
        String safeReply = sanitizeAiReply(reply);
        if (safeReply.isEmpty()) return;
        if (pending.signTarget() != null) {
            startSignReply(client, pending.signTarget(), safeReply);
            lastReplyTick = ticks;
        } else if (client.getConnection() != null) {
            outgoingReplies.addLast(new OutgoingChat(safeReply, ticks + 100));
            client.getConnection().sendChat(safeReply);
            lastReplyTick = ticks;
        }
    }

    private void startQueuedActionIfIdle(Minecraft client) {
        if (activeSignReply == null && activeChatAction == Action.NONE
                && !queuedChatActions.isEmpty()) {
            startNextChatAction(client);
        }
    }

    private String replyFor(String message, Instruction instruction, boolean blocked) {
        return HumanReplyGenerator.reply(message, instruction, blocked);
    }

    private static WorkState navigationStateFor(ResourceKey<VillagerProfession> profession) {
        return VillagerProfession.CLERIC.equals(profession)
                ? WorkState.NAVIGATE_CLERIC : WorkState.NAVIGATE_FLETCHER;
    }

    private void startSignReply(Minecraft client, SignReplyTarget target, String reply) {
        if (!(client.level.getBlockEntity(target.position()) instanceof SignBlockEntity sign)) return;
        SignTextPlanner.Plan plan = SignTextPlanner.plan(target.lines(), reply,
                client.font::width, sign.getMaxTextLineWidth());
        if (plan.edits().isEmpty()) return;
        navigator.cancel();
        closeManagedScreen(client);
        releaseControlledKeys(client);
        activeSignReply = new ActiveSignReply(target, plan, ticks + config.chat.signPlayerScanTicks,
                ticks + 1_200);
        nextSignPathTick = 0;
        resetWork(stateForCurrentGoal());
    }

    private void tickSignReply(Minecraft client) {
        ActiveSignReply active = activeSignReply;
        if (active == null) return;
        if (ticks > active.deadline) {
            finishSignReply(client, false);
            return;
        }
        if (!(client.level.getBlockEntity(active.target.position()) instanceof SignBlockEntity sign)
                || sign.isWaxed()) {
            finishSignReply(client, false);
            return;
        }

        if (active.phase == 0) {
            releaseControlledKeys(client);
            client.player.setYRot(client.player.getYRot() + config.chat.signPlayerScanDegreesPerTick);
            Player nearby = nearestVisiblePlayerNearSign(client.player, client.level.players(),
                    Vec3.atCenterOf(active.target.position()));
            if (nearby != null) {
                active.playerSeen = true;
                watchedPlayer = nearby.getUUID();
            }
            if (ticks < active.phaseTick) return;
            if (!active.playerSeen) {
                finishSignReply(client, false);
                return;
            }
            active.phase = 1;
            active.phaseTick = ticks;
        }

        if (active.phase == 1) {
            Vec3 center = Vec3.atCenterOf(active.target.position());
            boolean correctSide = (sign.getSlotPlayerIsFacing(client.player) == SignTextSlot.FRONT)
                    == active.target.front();
            double interactionRangeSquared = config.navigation.interactionRange
                    * config.navigation.interactionRange;
            if (!correctSide
                    || client.player.distanceToSqr(center) > interactionRangeSquared) {
                if (ticks >= nextSignPathTick || !navigator.isPathing()) {
                    navigator.pathTo(active.target.approachPosition(), 1);
                    nextSignPathTick = ticks + config.navigation.repathIntervalTicks;
                }
                return;
            }
            navigator.cancel();
            releaseControlledKeys(client);
            if (!smoothLookAt(client.player, center,
                    config.safety.maxLookDegreesPerTick) || client.gameMode == null) {
                return;
            }
            active.phase = 2;
            active.phaseTick = ticks + randomBetween(config.chat.signReadDelayMinimumTicks,
                    config.chat.signReadDelayMaximumTicks);
            return;
        }

        if (active.phase == 2) {
            Vec3 center = Vec3.atCenterOf(active.target.position());
            releaseControlledKeys(client);
            smoothLookAt(client.player, center, config.safety.maxLookDegreesPerTick);
            if (ticks < active.phaseTick) return;
            if (client.gameMode == null) return;
            Vec3 fromSign = client.player.getEyePosition().subtract(center);
            Direction face = Direction.getApproximateNearest(fromSign.x, 0, fromSign.z);
            BlockHitResult hit = new BlockHitResult(center, face, active.target.position(), false);
            // Using the sign block opens its editor.
            client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, hit);
            client.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
            active.phase = 3;
            active.phaseTick = ticks;
            active.deadline = ticks + 240;
            return;
        }

        if (active.phase == 3) {
            if (client.gui.screen() instanceof AbstractSignEditScreen screen) {
                active.phase = 4;
                active.editIndex = 0;
                active.currentLine = 0;
                prepareSignLine(screen, active, active.plan.edits().getFirst().line());
            }
            return;
        }

        if (active.phase == 4 && client.gui.screen() instanceof AbstractSignEditScreen screen) {
            tickSignTyping(client, screen, active);
        }
    }

    private void prepareSignLine(AbstractSignEditScreen screen,
                                 ActiveSignReply active, int line) {
        for (int index = active.currentLine; index < line; index++) {
            screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_DOWN, 0, 0));
        }
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_A, 0,
                GLFW.GLFW_MOD_CONTROL));
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_BACKSPACE, 0, 0));
        active.currentLine = line;
        active.characterIndex = 0;
        active.nextTypingTick = ticks + randomBetween(
                config.chat.signTypingDelayMinimumTicks,
                config.chat.signTypingDelayMaximumTicks);
    }

    private void tickSignTyping(Minecraft client, AbstractSignEditScreen screen,
                                ActiveSignReply active) {
        if (ticks < active.nextTypingTick) return;
        SignTextPlanner.LineEdit edit = active.plan.edits().get(active.editIndex);
        if (active.characterIndex < edit.text().length()) {
            int codePoint = edit.text().codePointAt(active.characterIndex);
            screen.charTyped(new CharacterEvent(codePoint));
            active.characterIndex += Character.charCount(codePoint);
            active.nextTypingTick = ticks + randomBetween(
                    config.chat.signTypingDelayMinimumTicks,
                    config.chat.signTypingDelayMaximumTicks);
            return;
        }

        active.editIndex++;
        if (active.editIndex < active.plan.edits().size()) {
            prepareSignLine(screen, active,
                    active.plan.edits().get(active.editIndex).line());
            return;
        }

        String updatedText = joinSignLines(active.plan.updatedLines());
        nearbySignText.put(active.target.key(), updatedText);
        signReplyIgnoreUntil.put(active.target.key(), ticks + 200);
        handledSignMessages.add(active.target.key() + "|" + updatedText);
        screen.onClose();
        finishSignReply(client, true);
    }

    private void finishSignReply(Minecraft client, boolean completed) {
        activeSignReply = null;
        navigator.cancel();
        if (!completed && client.gui.screen() instanceof AbstractSignEditScreen screen) {
            screen.onClose();
        }
        if (!completed) {
            queuedChatActions.clear();
        }
        resetWork(stateForCurrentGoal());
        if (completed && activeChatAction == Action.NONE && !queuedChatActions.isEmpty()) {
            startNextChatAction(client);
        }
    }

    private static String joinSignLines(String[] lines) {
        StringBuilder result = new StringBuilder();
        for (String line : lines) {
            if (line.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(line.trim());
        }
        return result.toString();
    }

    private void startChatAction(Minecraft client, Action action, UUID targetPlayer) {
        navigator.cancel();
        closeManagedScreen(client);
        releaseControlledKeys(client);
        activeChatAction = action;
        activeChatTargetPlayer = targetPlayer;
        repathTick = 0;
        actionDegreesRemaining = switch (action) {
            case TURN_LEFT, TURN_RIGHT -> 90.0F;
            case TURN_AROUND -> 180.0F;
            case SPIN_360 -> 360.0F;
            default -> 0.0F;
        };
        actionTicksRemaining = switch (action) {
            case COME_TO_PLAYER -> config.navigation.pathTimeoutTicks;
            case WAVE, NOD, SHAKE_HEAD, DANCE -> config.chat.commandActionTicks * 2;
            default -> actionDegreesRemaining > 0.0F
                    ? (int) Math.ceil(actionDegreesRemaining / config.chat.turnDegreesPerTick)
                    : config.chat.commandActionTicks;
        };
        resetWork(stateForCurrentGoal());
    }

    private void startNextChatAction(Minecraft client) {
        QueuedChatAction next = queuedChatActions.pollFirst();
        if (next != null) startChatAction(client, next.action(), next.targetPlayer());
    }

    private void tickChatAction(Minecraft client) {
        boolean targetedNavigation = activeChatAction == Action.COME_TO_PLAYER;
        if (!targetedNavigation) releaseControlledKeys(client);
        boolean completed = false;
        switch (activeChatAction) {
            case TURN_LEFT -> turn(client.player, -config.chat.turnDegreesPerTick);
            case TURN_RIGHT -> turn(client.player, config.chat.turnDegreesPerTick);
            case TURN_AROUND -> turn(client.player, config.chat.turnDegreesPerTick);
            case SPIN_360 -> turn(client.player, config.chat.turnDegreesPerTick);
            case COME_TO_PLAYER -> completed = tickComeToPlayer(client);
            case WAVE -> {
                if (actionTicksRemaining % 8 == 0) {
                    client.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
                }
            }
            case NOD -> client.player.setXRot(Mth.clamp(client.player.getXRot()
                    + (actionTicksRemaining % 12 < 6 ? 4.0F : -4.0F), -60.0F, 60.0F));
            case SHAKE_HEAD -> client.player.setYRot(client.player.getYRot()
                    + (actionTicksRemaining % 12 < 6 ? 5.0F : -5.0F));
            case DANCE -> {
                client.player.setYRot(client.player.getYRot() + config.chat.turnDegreesPerTick);
                client.options.keyJump.setDown(actionTicksRemaining % 12 < 3);
                client.options.keyShift.setDown(actionTicksRemaining % 20 >= 15);
            }
            case WALK_FORWARD -> client.options.keyUp.setDown(true);
            case WALK_BACKWARD -> client.options.keyDown.setDown(true);
            case STRAFE_LEFT -> client.options.keyLeft.setDown(true);
            case STRAFE_RIGHT -> client.options.keyRight.setDown(true);
            case JUMP -> client.options.keyJump.setDown(
                    actionTicksRemaining > config.chat.commandActionTicks - 4);
            case CROUCH -> client.options.keyShift.setDown(true);
            case LOOK_AT_PLAYER -> completed = tickLookAtPlayer(client);
            case LOOK_UP -> client.player.setXRot(Math.max(-60.0F,
                    client.player.getXRot() - 4.0F));
            case LOOK_DOWN -> client.player.setXRot(Math.min(60.0F,
                    client.player.getXRot() + 4.0F));
            default -> {
            }
        }
        actionTicksRemaining--;
        if (activeChatAction == Action.SPIN_360 || activeChatAction == Action.TURN_AROUND
                || activeChatAction == Action.TURN_LEFT || activeChatAction == Action.TURN_RIGHT) {
            actionDegreesRemaining -= config.chat.turnDegreesPerTick;
        }
        if (completed || actionTicksRemaining <= 0
                || (actionDegreesRemaining != 0.0F && actionDegreesRemaining <= 0.0F)) {
            navigator.cancel();
            releaseControlledKeys(client);
            activeChatAction = Action.NONE;
            activeChatTargetPlayer = null;
            actionDegreesRemaining = 0.0F;
            if (queuedChatActions.isEmpty()) resetWork(stateForCurrentGoal());
            else startNextChatAction(client);
        }
    }

    private boolean tickComeToPlayer(Minecraft client) {
        Player target = activeChatTarget(client);
        if (target == null) return true;
        if (client.player.distanceToSqr(target) <= 2.25 * 2.25) {
            smoothLookAt(client.player, target.getEyePosition(), config.safety.maxLookDegreesPerTick);
            return true;
        }
        if (ticks >= repathTick || !navigator.isPathing()) {
            navigator.pathTo(target.blockPosition(), 2);
            repathTick = ticks + config.navigation.repathIntervalTicks;
        }
        lookAlongTravelDirection(client.player, target);
        return false;
    }

    private boolean tickLookAtPlayer(Minecraft client) {
        Player target = activeChatTarget(client);
        if (target == null) return true;
        smoothLookAt(client.player, target.getEyePosition(), config.safety.maxLookDegreesPerTick);
        return false;
    }

    private Player activeChatTarget(Minecraft client) {
        if (activeChatTargetPlayer == null || client.level == null) return null;
        return client.level.players().stream()
                .filter(player -> player != client.player)
                .filter(player -> player.getUUID().equals(activeChatTargetPlayer))
                .filter(player -> !player.isSpectator() && !player.isInvisible())
                .findFirst()
                .orElse(null);
    }

    private void turn(LocalPlayer player, float requestedDegrees) {
        float maximum = Math.abs(actionDegreesRemaining);
        float amount = Math.copySign(Math.min(Math.abs(requestedDegrees), maximum), requestedDegrees);
        player.setYRot(player.getYRot() + amount);
    }

    private Villager nearestVillager(Minecraft client, ResourceKey<VillagerProfession> profession) {
        AABB search = client.player.getBoundingBox().inflate(config.navigation.villagerSearchRadius);
        return client.level.getEntitiesOfClass(Villager.class, search, villager -> villager.isAlive()
                        && !villager.isBaby()
                        && villager.getVillagerData().profession().is(profession)
                        && villager.getVillagerData().level() == config.trading.masterLevel
                        && (profession != VillagerProfession.CLERIC || !unavailableClerics.contains(villager.getUUID())))
                .stream()
                .min(Comparator.comparingDouble(client.player::distanceToSqr))
                .orElse(null);
    }

    private Villager nearestCustomVillager(Minecraft client, ResourceKey<VillagerProfession> profession,
                                           int minimumLevel, int maximumLevel) {
        AABB search = client.player.getBoundingBox().inflate(config.navigation.villagerSearchRadius);
        return client.level.getEntitiesOfClass(Villager.class, search, villager -> villager.isAlive()
                        && !villager.isBaby()
                        && villager.getVillagerData().profession().is(profession)
                        && villager.getVillagerData().level() >= minimumLevel
                        && villager.getVillagerData().level() <= maximumLevel
                        && !unavailableCustomVillagers.contains(villager.getUUID())).stream()
                .min(Comparator.comparingDouble(client.player::distanceToSqr))
                .orElse(null);
    }

    private Villager targetVillager(Minecraft client, ResourceKey<VillagerProfession> profession) {
        if (targetVillager == null) return null;
        AABB search = client.player.getBoundingBox().inflate(config.navigation.villagerSearchRadius + 16.0);
        Villager villager = client.level.getEntitiesOfClass(Villager.class, search,
                candidate -> candidate.getUUID().equals(targetVillager)).stream().findFirst().orElse(null);
        if (villager == null || !villager.isAlive() || !villager.getVillagerData().profession().is(profession)
                || villager.getVillagerData().level() != config.trading.masterLevel) return null;
        return villager;
    }

    private Villager targetCustomVillager(Minecraft client, ResourceKey<VillagerProfession> profession,
                                          int minimumLevel, int maximumLevel) {
        if (targetVillager == null) return null;
        AABB search = client.player.getBoundingBox().inflate(config.navigation.villagerSearchRadius + 16.0);
        Villager villager = client.level.getEntitiesOfClass(Villager.class, search,
                candidate -> candidate.getUUID().equals(targetVillager)).stream().findFirst().orElse(null);
        if (villager == null || !villager.isAlive()
                || !villager.getVillagerData().profession().is(profession)
                || villager.getVillagerData().level() < minimumLevel
                || villager.getVillagerData().level() > maximumLevel) {
            return null;
        }
        return villager;
    }

    private Villager currentTargetVillager(Minecraft client) {
        if (targetVillager == null || client.player == null || client.level == null) return null;
        AABB search = client.player.getBoundingBox().inflate(
                config.navigation.villagerSearchRadius + 16.0);
        return client.level.getEntitiesOfClass(Villager.class, search,
                candidate -> candidate.isAlive() && candidate.getUUID().equals(targetVillager))
                .stream()
                .findFirst()
                .orElse(null);
    }

    private MerchantMenu merchantHandler(Minecraft client) {
        return client.gui.screen() instanceof MerchantScreen
                && client.player.containerMenu instanceof MerchantMenu handler ? handler : null;
    }

    private boolean hasClearVillagerView(Minecraft client, Villager target) {
        if (client.player == null || client.level == null || target == null) return false;
        Vec3 from = client.player.getEyePosition();
        AABB bounds = target.getBoundingBox();
        Vec3 torso = new Vec3(
                (bounds.minX + bounds.maxX) * 0.5,
                bounds.minY + (bounds.maxY - bounds.minY) * 0.62,
                (bounds.minZ + bounds.maxZ) * 0.5);
        // Both the eyes and the torso must be visible.
        return blockRayIsClear(client, from, target.getEyePosition())
                && blockRayIsClear(client, from, torso);
    }

    private boolean canTradeFromCurrentFluid(Minecraft client) {
        return client.player != null
                && (config.navigation.tradeWhileInWater || !client.player.isInWater())
                && !client.player.isInLava();
    }

    private Optional<BlockPos> bestVillagerInteractionPosition(Minecraft client,
                                                               Villager target) {
        if (client.player == null || client.level == null || target == null) return Optional.empty();
        int radius = Math.max(2, (int) Math.ceil(config.navigation.interactionRange));
        BlockPos origin = target.blockPosition();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int y = origin.getY() - 2; y <= origin.getY() + 1; y++) {
            for (int x = origin.getX() - radius; x <= origin.getX() + radius; x++) {
                for (int z = origin.getZ() - radius; z <= origin.getZ() + radius; z++) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (!isSafeInteractionFooting(client, candidate)) continue;
                    Vec3 eyes = Vec3.atBottomCenterOf(candidate)
                            .add(0, client.player.getEyeHeight(), 0);
                    if (eyes.distanceToSqr(target.getEyePosition())
                            > config.navigation.interactionRange * config.navigation.interactionRange) {
                        continue;
                    }
                    AABB bounds = target.getBoundingBox();
                    Vec3 torso = new Vec3((bounds.minX + bounds.maxX) * 0.5,
                            bounds.minY + (bounds.maxY - bounds.minY) * 0.62,
                            (bounds.minZ + bounds.maxZ) * 0.5);
                    if (!blockRayIsClear(client, eyes, target.getEyePosition())
                            || !blockRayIsClear(client, eyes, torso)) {
                        continue;
                    }
                    double distance = candidate.distSqr(client.player.blockPosition());
                    if (distance < bestDistance) {
                        best = candidate.immutable();
                        bestDistance = distance;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    private boolean isSafeInteractionFooting(Minecraft client, BlockPos feet) {
        if (!client.level.getBlockState(feet).getCollisionShape(client.level, feet).isEmpty()
                || !client.level.getBlockState(feet.above())
                .getCollisionShape(client.level, feet.above()).isEmpty()
                || client.level.getFluidState(feet).is(FluidTags.LAVA)
                || client.level.getFluidState(feet.above()).is(FluidTags.LAVA)) return false;
        boolean water = client.level.getFluidState(feet).is(FluidTags.WATER)
                || client.level.getFluidState(feet.above()).is(FluidTags.WATER);
        if (water) return config.navigation.tradeWhileInWater;
        BlockPos support = feet.below();
        return client.level.getBlockState(support).isFaceSturdy(client.level, support, Direction.UP)
                && !client.level.getFluidState(support).is(FluidTags.LAVA);
    }

    private boolean blockRayIsClear(Minecraft client, Vec3 from, Vec3 to) {
        BlockHitResult hit = client.level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
        return hit.getType() == HitResult.Type.MISS
                || from.distanceToSqr(hit.getLocation()) + 1.0e-4 >= from.distanceToSqr(to);
    }

    private Optional<EntityHitResult> targetedVillagerHit(Minecraft client, Villager target) {
        if (!hasClearVillagerView(client, target)) return Optional.empty();
        Vec3 from = client.player.getEyePosition();
        double range = config.navigation.interactionRange;
        Vec3 direction = client.player.getLookAngle();
        Vec3 to = from.add(direction.scale(range));
        BlockHitResult blockHit = client.level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
        double maximumDistanceSquared = range * range;
        if (blockHit.getType() != HitResult.Type.MISS) {
            maximumDistanceSquared = Math.min(maximumDistanceSquared,
                    from.distanceToSqr(blockHit.getLocation()));
        }
        AABB search = client.player.getBoundingBox()
                .expandTowards(direction.scale(range)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(client.player, from, to, search,
                entity -> entity == target && entity.isPickable(), maximumDistanceSquared);
        return hit != null && hit.getEntity() == target ? Optional.of(hit) : Optional.empty();
    }

    private boolean smoothLookAt(LocalPlayer player, Vec3 target, float maxDegrees) {
        Vec3 delta = target.subtract(player.getEyePosition());
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        float targetYaw = (float) Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0F;
        float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));
        float yawDifference = Mth.wrapDegrees(targetYaw - player.getYRot());
        float pitchDifference = targetPitch - player.getXRot();
        player.setYRot(player.getYRot() + Mth.clamp(yawDifference, -maxDegrees, maxDegrees));
        player.setXRot(Mth.clamp(player.getXRot() + Mth.clamp(pitchDifference, -maxDegrees, maxDegrees),
                -90.0F, 90.0F));
        return Math.abs(yawDifference) < 7.0F && Math.abs(pitchDifference) < 7.0F;
    }

    private void lookAlongTravelDirection(LocalPlayer player, Entity destination) {
        Vec3 velocity = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(velocity.x, 0, velocity.z);
        Vec3 lookTarget;
        if (horizontal.lengthSqr() > 0.0004) {
            lookTarget = player.getEyePosition().add(horizontal.normalize().scale(6.0));
        } else {
            Vec3 towardDestination = destination.position().subtract(player.position());
            if (towardDestination.x * towardDestination.x
                    + towardDestination.z * towardDestination.z <= 0.0004) return;
            lookTarget = player.getEyePosition().add(towardDestination.x, 0, towardDestination.z);
        }
        smoothLookAt(player, lookTarget, config.safety.maxLookDegreesPerTick);
    }

    private void backoff(Minecraft client, WorkState destination, String reason) {
        backoffDestination = destination;
        transition(WorkState.BACKOFF);
        nextActionTick = ticks + config.trading.retryDelayTicks;
        status(client, reason);
    }

    private void skipUnavailableCleric(Minecraft client, String reason) {
        if (targetVillager != null) unavailableClerics.add(targetVillager);
        clericRecheckTick = 0;
        closeManagedScreen(client);
        resetWork(WorkState.FIND_CLERIC);
        status(client, reason);
    }

    private void failOrderMenu(Minecraft client, String reason) {
        ContainerScreen screen = OrderMenuHelper.currentScreen(client);
        if (screen != null) {
            LOGGER.warn("{}; server menu snapshot: {}", reason, OrderMenuHelper.fingerprint(screen));
        } else {
            LOGGER.warn("{}; no generic container screen is open", reason);
        }
        if (startServerWorkflowFallback(client, reason)) return;
        failPaused(client, reason + " - paused safely");
    }

    private boolean startServerWorkflowFallback(Minecraft client, String reason) {
        if (orderMaterial != Items.EMERALD || orderReturnState == null) return false;
        WorkState resume = orderReturnState;
        int required = Math.max(1, orderMinimumReceived);
        switch (config.resources.serverWorkflowEmeraldFallback) {
            case "FLETCHER" -> {
                emeraldTargetCount = Math.max(required, config.resources.emeraldTarget);
                restockReturnState = resume;
                closeManagedScreen(client);
                resetWork(WorkState.FIND_FLETCHER);
                status(client, reason + "; getting emeralds from a Fletcher instead");
                return true;
            }
            case "SELL_TASK" -> {
                closeManagedScreen(client);
                resetWork(resume);
                startConfiguredRestockTask(client, required, resume);
                return true;
            }
            case "WAIT" -> {
                closeManagedScreen(client);
                resetWork(resume);
                beginResourceWait(client, Items.EMERALD, required, resume);
                status(client, reason + "; waiting for emeralds instead");
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void failPaused(Minecraft client, String reason) {
        mode = Mode.PAUSED;
        pausedForUi = false;
        stopMotionAndScreen(client);
        status(client, reason);
    }

    private void transition(WorkState next) {
        if (next != WorkState.NAVIGATE_CLERIC && next != WorkState.NAVIGATE_FLETCHER
                && next != WorkState.CUSTOM_NAVIGATE) {
            waterCrossingUntilTick = 0;
            activeWaterJump = null;
            waterJumpLanding = null;
            navigator.setWaterObstacleCrossing(false);
        }
        if (state != next && isVillagerNavigationState(next)) {
            navigationProgressTarget = null;
            navigationProgressPosition = null;
            navigationProgressTick = ticks;
            navigationStuckRecoveries = 0;
            nextNavigationHumanTick = ticks + randomBetween(120, 300);
            navigationHumanUntil = 0;
            navigationHumanKind = 0;
        }
        state = next;
        stateSince = ticks;
        nextActionTick = ticks;
        tradePhaseSince = ticks;
        if (next != WorkState.TRADE_CLERIC && next != WorkState.TRADE_FLETCHER) {
            tradePhase = 0;
            tradeOfferIndex = -1;
            tradeAttempts = 0;
        }
    }

    private boolean isVillagerNavigationState(WorkState candidate) {
        return candidate == WorkState.NAVIGATE_CLERIC
                || candidate == WorkState.NAVIGATE_FLETCHER
                || candidate == WorkState.CUSTOM_NAVIGATE;
    }

    private boolean tickHumanNavigationMotion(Minecraft client,
                                              double targetDistanceSquared) {
        if (protectActiveMining(
                config.navigation.allowBreak, navigator.isPathing())) {
            navigationHumanUntil = 0;
            navigationHumanKind = 0;
            return false;
        }
        if (targetDistanceSquared <= 36.0 || holeEscapeActive
                || activeWaterJump != null) {
            navigationHumanUntil = 0;
            navigationHumanKind = 0;
            return false;
        }
        if (navigationHumanUntil == 0 && ticks >= nextNavigationHumanTick) {
            navigationHumanKind = randomBetween(1, 4);
            navigationHumanUntil = ticks + (navigationHumanKind == 4
                    ? randomBetween(10, 16) : randomBetween(3, 6));
            nextNavigationHumanTick = ticks + randomBetween(160, 420);
            navigator.cancel();
            releaseControlledKeys(client);
        }
        if (navigationHumanUntil == 0) return false;
        if (ticks >= navigationHumanUntil) {
            navigationHumanUntil = 0;
            navigationHumanKind = 0;
            releaseControlledKeys(client);
            repathTick = 0;
            navigationProgressPosition = client.player.position();
            navigationProgressTick = ticks;
            return false;
        }

        releaseControlledKeys(client);
        if (navigationHumanKind == 4) {
            client.player.setYRot(client.player.getYRot() + 10.0F);
            return true;
        }
        if (!safeSocialStep(client, navigationHumanKind)) {
            navigationHumanUntil = ticks;
            return true;
        }
        switch (navigationHumanKind) {
            case 1 -> client.options.keyDown.setDown(true);
            case 2 -> client.options.keyLeft.setDown(true);
            default -> client.options.keyRight.setDown(true);
        }
        return true;
    }

    private void recoverStuckNavigation(Minecraft client, UUID target) {
        Vec3 position = client.player.position();
        if (!target.equals(navigationProgressTarget) || navigationProgressPosition == null) {
            navigationProgressTarget = target;
            navigationProgressPosition = position;
            navigationProgressTick = ticks;
            navigationStuckRecoveries = 0;
            return;
        }
        double horizontalMovement = Mth.square(position.x - navigationProgressPosition.x)
                + Mth.square(position.z - navigationProgressPosition.z);
        if (horizontalMovement >= 0.16) {
            navigationProgressPosition = position;
            navigationProgressTick = ticks;
            navigationStuckRecoveries = 0;
            return;
        }
        int stuckTimeoutTicks = navigationStuckTimeoutTicks(
                config.navigation.allowBreak, navigator.isPathing());
        if (ticks - navigationProgressTick < stuckTimeoutTicks
                || holeEscapeActive || activeWaterJump != null || navigationHumanUntil > ticks) {
            return;
        }
        navigator.cancel();
        releaseControlledKeys(client);
        repathTick = 0;
        navigationProgressPosition = position;
        navigationProgressTick = ticks;
        navigationStuckRecoveries++;
        if (navigationStuckRecoveries == 1 || navigationStuckRecoveries % 3 == 0) {
            status(client, "Route was stuck - finding another way");
        }
    }

    /** True while the navigator is pathing with block breaking allowed. */
    static boolean protectActiveMining(
            boolean allowBreak, boolean pathing) {
        return allowBreak && pathing;
    }

    static int navigationStuckTimeoutTicks(
            boolean allowBreak, boolean pathing) {
        return protectActiveMining(allowBreak, pathing) ? 400 : 50;
    }

    private void resetWork(WorkState next) {
        targetVillager = null;
        orderMaterial = null;
        orderMinimumReceived = 0;
        orderReturnState = null;
        lastOrderCount = 0;
        orderCompletionMessage = "";
        orderCloseClearTicks = 0;
        orderWorkflowIndex = 0;
        orderStepSince = 0;
        previousMenuFingerprint = "";
        resetMenuStability();
        transition(next);
    }

    private WorkState initialWorkState() {
        return config.automation.customWorkflowEnabled()
                ? WorkState.CUSTOM_FIND : WorkState.FIND_CLERIC;
    }

    private void resetCustomProgress() {
        clearResourceFallback();
        clearResourceWait();
        customTaskIndex = config.automation.activeTaskIndex;
        customTaskProgress = 0;
        customVillagerProgress = 0;
        customProgressVillager = null;
        customEmeraldsSpent = 0;
        customBeforeMetric = 0;
        customBeforeEmeraldCount = 0;
        customRecheckTick = 0;
    }

    private void startOneShotAiTask(Minecraft client, VillagerTask task) {
        oneShotAiTask = VillagerTaskValidator.normalize(task);
        unavailableCustomVillagers.clear();
        customTaskProgress = 0;
        customVillagerProgress = 0;
        customProgressVillager = null;
        customEmeraldsSpent = 0;
        customRecheckTick = 0;
        closeManagedScreen(client);
        navigator.cancel();
        resetWork(WorkState.CUSTOM_FIND);
        status(client, "AI villager task: " + oneShotAiTask.name);
    }

    private WorkState stateForCurrentGoal() {
        if (resourceWaitReturnState != null) return WorkState.WAIT_RESOURCES;
        if (resourceFallbackTask != null || oneShotAiTask != null
                || config.automation.customWorkflowEnabled()) {
            return WorkState.CUSTOM_FIND;
        }
        return switch (state) {
            case FIND_FLETCHER, NAVIGATE_FLETCHER, OPEN_FLETCHER, TRADE_FLETCHER -> WorkState.FIND_FLETCHER;
            case ORDER_SEND, ORDER_WORKFLOW, ORDER_WAIT_ROOT, ORDER_WAIT_ITEMS, ORDER_WAIT_CONFIRM,
                    ORDER_COLLECT, ORDER_CLOSE -> orderReturnState == null ? WorkState.FIND_FLETCHER : orderReturnState;
            default -> WorkState.FIND_CLERIC;
        };
    }

    private void stopMotionAndScreen(Minecraft client) {
        waterCrossingUntilTick = 0;
        activeWaterJump = null;
        waterJumpLanding = null;
        navigator.setWaterObstacleCrossing(false);
        navigator.cancel();
        releaseControlledKeys(client);
        closeManagedScreen(client);
    }

    private void closeManagedScreen(Minecraft client) {
        if (client.player != null
                && (client.gui.screen() instanceof MerchantScreen
                || client.gui.screen() instanceof ContainerScreen)) {
            client.player.closeContainer();
        }
    }

    private void releaseControlledKeys(Minecraft client) {
        client.options.keyUp.setDown(false);
        client.options.keyDown.setDown(false);
        client.options.keyLeft.setDown(false);
        client.options.keyRight.setDown(false);
        client.options.keyJump.setDown(false);
        client.options.keyShift.setDown(false);
        client.options.keySprint.setDown(false);
    }

    private void status(Minecraft client, String message) {
        if (client.player != null) {
            client.player.sendOverlayMessage(Component.literal("[Villager Bot] " + message));
        }
    }

    private String readable(ResourceKey<VillagerProfession> profession) {
        return profession == VillagerProfession.CLERIC ? "Cleric" : "Fletcher";
    }

    private String itemName(Item item) {
        return item == null ? "item" : item.getName(item.getDefaultInstance()).getString();
    }
}
