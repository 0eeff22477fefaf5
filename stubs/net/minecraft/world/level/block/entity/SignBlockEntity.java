// Stand-in for Minecraft's sign block entity: two sides of text, facing one direction.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class SignBlockEntity extends BlockEntity {
    private final Direction facing;
    private SignText frontText = SignText.of();
    private SignText backText = SignText.of();

    public SignBlockEntity(BlockPos pos, Direction facing) {
        super(pos);
        this.facing = facing;
    }

    public SignText getText(SignTextSlot slot) {
        return slot == SignTextSlot.FRONT ? frontText : backText;
    }

    public void setText(SignTextSlot slot, SignText text) {
        if (slot == SignTextSlot.FRONT) {
            frontText = text;
        } else {
            backText = text;
        }
    }

    /** The front is read from the side the sign faces. */
    public SignTextSlot getSlotPlayerIsFacing(Player player) {
        Vec3 fromSign = player.position().subtract(Vec3.atCenterOf(getBlockPos()));
        double side = fromSign.x * facing.getStepX() + fromSign.z * facing.getStepZ();
        return side >= 0 ? SignTextSlot.FRONT : SignTextSlot.BACK;
    }

    /** The stand-in's signs are never waxed. */
    public boolean isWaxed() {
        return false;
    }

    public int getMaxTextLineWidth() {
        return 90;
    }
}
